/*
 * Stand-in for the host's psdi.mbo.MaxMessageCache: the texts of maxmessages by group and key. A tagged
 * message starts with the message id (maxmessages.msgid) when the row has one. Not rebuilt: translated
 * message tables (every language gets the base language's text).
 */
package psdi.mbo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.util.Message;

public class MaxMessageCache {
    private final DBManager db;
    private final Map<String, String[]> cache = new ConcurrentHashMap<>();

    public MaxMessageCache(DBManager db) {
        this.db = db;
    }

    public Message getMessage(String group, String key) {
        return new Message(group, key, row(group, key)[1]);
    }

    public Message getTaggedMessage(String group, String key) {
        String[] r = row(group, key);
        return new Message(group, key, r[0] == null || r[1] == null ? r[1] : r[0] + " - " + r[1]);
    }

    public Message getTaggedMessage(String group, String key, String lang) {
        return getTaggedMessage(group, key);
    }

    public Message getTaggedMessage(String group, String key, UserInfo ui) {
        return getTaggedMessage(group, key);
    }

    /** {msgid, text} of the message; texts found are kept, missing ones are asked for again next time. */
    private String[] row(String group, String key) {
        String k = group + "#" + key;
        String[] r = cache.get(k);
        if (r != null) return r;
        try (Connection c = db.newConnection();
             PreparedStatement ps = c.prepareStatement("select msgid, value from maxmessages where lower(msggroup) = lower(?) and lower(msgkey) = lower(?)")) {
            ps.setString(1, group);
            ps.setString(2, key);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return new String[2];
                r = new String[]{rs.getString(1), rs.getString(2)};
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Message " + k + " could not be read: " + e.getMessage(), e);
        }
        cache.put(k, r);
        return r;
    }
}
