/*
 * Stand-in for the host's psdi.server.MaxPropCache (cache MAXPROP): the system properties from maxprop with
 * their value from maxpropvalue (else the property's default), loaded on init and reload; a JVM system
 * property or the settings file overrides them. MXServer.getProperty reads through it. Not rebuilt:
 * per-server values, encrypted properties, live-refresh flags.
 */
package psdi.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import psdi.mbo.MaximoCache;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class MaxPropCache implements MaximoCache {
    private final Map<String, String> values = new ConcurrentHashMap<>();
    private final MXServer server;

    public MaxPropCache(MXServer server) {
        this.server = server;
    }

    public String getName() {
        return "MAXPROP";
    }

    public void init() throws MXException {
        reload();
    }

    public void reload() throws MXException {
        load(null);
    }

    public void reload(String key) throws MXException {
        load(key);
    }

    /** Reads one property (key) or all of them (null), dropping those that no longer have a value. */
    private void load(String key) throws MXException {
        try (Connection c = server.getDBManager().newConnection();
             PreparedStatement ps = c.prepareStatement("select p.propname, coalesce(v.propvalue, p.propdefault)"
                     + " from maxprop p left join maxpropvalue v on v.propname = p.propname"
                     + (key == null ? "" : " where p.propname = ?"))) {
            if (key != null) ps.setString(1, key);
            Map<String, String> fresh = new HashMap<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    if (rs.getString(2) != null) fresh.put(rs.getString(1), rs.getString(2));
                }
            }
            if (key == null) values.keySet().retainAll(fresh.keySet());
            else if (!fresh.containsKey(key)) values.remove(key);
            values.putAll(fresh);
        } catch (SQLException e) {
            throw new MXApplicationException("system", "sql", new Object[]{e.getMessage()}, e);
        }
    }

    public String getProperty(String name) {
        return getProperty(name, true);
    }

    /** The property's value, or null when it has none; logs a property that is not defined when asked to. */
    public String getProperty(String name, boolean logMissing) {
        String v = System.getProperty(name);
        if (v == null) v = server.getConfig().getProperty(name);
        if (v == null) v = values.get(name);
        if (v == null && logMissing) MXServer.LOG.warn("System property " + name + " has no value");
        return v;
    }
}
