/* Stand-in for the host's psdi.mbo.MaxLookupMapCache (cache "LookupKeyMap"): which list attribute fills which field, from maxlookupmap. */
package psdi.mbo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import psdi.server.DBManager;
import psdi.util.MXException;

public class MaxLookupMapCache implements MaximoCache {
    private final DBManager db;

    public MaxLookupMapCache(DBManager db) {
        this.db = db;
    }

    public String getName() { return "LookupKeyMap"; }
    public void init() throws MXException { }
    public void reload() throws MXException { }
    public void reload(String key) throws MXException { }

    /** The pairs {target attribute, source attribute} for a lookup of listObj on obj's attr; null when none is registered. */
    public Object[] getLookupKeyMap(String obj, String listObj, String attr) {
        List<Object[]> pairs = new ArrayList<>();
        try (Connection c = db.newConnection();
             PreparedStatement ps = c.prepareStatement("select targetattr, sourcekey from maxlookupmap where upper(target) = upper(?)"
                     + " and upper(source) = upper(?) and upper(lookupattr) = upper(?) order by seqnum")) {
            ps.setString(1, obj);
            ps.setString(2, listObj);
            ps.setString(3, attr);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) pairs.add(new Object[]{rs.getString(1), rs.getString(2)});
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Lookup map of " + obj + "." + attr + " could not be read: " + e.getMessage(), e);
        }
        return pairs.isEmpty() ? null : pairs.toArray();
    }
}
