/* Stand-in for the host's value translator (MaximoDD.getTranslator()): internal domain values to the external values of synonymdomain. */
package psdi.mbo;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class Translate {
    private final MaximoDD dd;

    Translate(MaximoDD dd) {
        this.dd = dd;
    }

    /** The default external value of the synonym domain for the internal value (the first one when none is marked default). */
    public String toExternalDefaultValue(String domain, String internal, MboRemote m) throws MXException, RemoteException {
        Connection c = null;
        try {
            c = dd.borrow();
            try (PreparedStatement ps = c.prepareStatement("select value from synonymdomain where upper(domainid) = upper(?)"
                    + " and upper(maxvalue) = upper(?) order by defaults desc, value")) {
                ps.setString(1, domain);
                ps.setString(2, internal);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) return rs.getString(1);
                }
            }
            throw new MXApplicationException("system", "nosynonym", new Object[]{domain, internal});
        } catch (SQLException e) {
            throw new MXApplicationException("system", "sql", new Object[]{e.getMessage()}, e);
        } finally {
            if (c != null) dd.release(c);
        }
    }
}
