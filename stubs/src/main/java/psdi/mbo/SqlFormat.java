/*
 * Stand-in for the host's psdi.mbo.SqlFormat: turns a where clause with binds into SQL text for PostgreSQL.
 * :1..:n are the values set by setObject/setLong/..., :attr (also REL.ATTR) the values of the record given
 * to the constructor, :yes/:no 1/0, :&user&/:&personid&/:&date& the user and now. Values become literals
 * of their attribute type (strings quoted, YORN 0/1, dates as timestamp literals). Text between quotes and
 * PostgreSQL casts (::) are left alone. resolveContent() fills :attr in plain text with the values as text.
 */
package psdi.mbo;

import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;

public class SqlFormat {
    private static final MboValueInfo ALN = new MboValueInfo(null, "ALN", null, "ALN", 0, 0, false, false, null, null, null, null, null);

    private final String sql;
    private final MboRemote mbo;
    private final UserInfo ui;
    private final Map<Integer, String> params = new HashMap<>();
    private boolean ignoreUnresolved;

    public SqlFormat(String sql) { this(null, null, sql); }
    public SqlFormat(MboRemote mbo, String sql) { this(mbo, null, sql); }
    public SqlFormat(UserInfo ui, String sql) { this(null, ui, sql); }

    SqlFormat(MboRemote mbo, UserInfo ui, String sql) {
        this.sql = sql == null ? "" : sql;
        this.mbo = mbo;
        this.ui = ui;
    }

    /** The value as a literal of the attribute's type. */
    public void setObject(int i, String objectName, String attr, String value) {
        MboValueInfo vi = null;
        try {
            MboSetInfo si = MXServer.getMXServer().getMaximoDD().getMboSetInfo(objectName);
            vi = si == null ? null : si.getMboValueInfo(attr);
        } catch (RemoteException e) {
            // no server: bound as text
        }
        bindTyped(i, vi == null ? ALN : vi, value);
    }

    /** The value as a literal of the named type (ALN, INTEGER, YORN, DATE, ...). */
    public void setObject(int i, String type, String value) {
        bindTyped(i, new MboValueInfo(null, type, null, type, 0, 0, false, false, null, null, null, null, null), value);
    }

    private void bindTyped(int i, MboValueInfo vi, String value) {
        try {
            params.put(i, literal(vi, MboValue.convert(vi, value)));
        } catch (MXException e) {
            params.put(i, quote(value));
        }
    }

    public void setLong(int i, long v) { params.put(i, Long.toString(v)); }
    public void setInt(int i, int v) { params.put(i, Integer.toString(v)); }
    public void setDouble(int i, double v) { params.put(i, Double.toString(v)); }
    public void setBoolean(int i, boolean v) { params.put(i, v ? "1" : "0"); }
    public void setDate(int i, Date v) { params.put(i, v == null ? "null" : "date '" + new SimpleDateFormat("yyyy-MM-dd").format(v) + "'"); }
    public void setTimestamp(int i, Date v) { params.put(i, v == null ? "null" : getDateFunction(v)); }

    public void setBytes(int i, byte[] v) {
        if (v == null) {
            params.put(i, "null");
            return;
        }
        StringBuilder sb = new StringBuilder("'\\x");
        for (byte b : v) sb.append(String.format("%02x", b));
        params.put(i, sb.append("'::bytea").toString());
    }

    public void setIgnoreUnresolved(boolean b) { ignoreUnresolved = b; }

    /** A timestamp literal of the date, to put into SQL text. */
    public static String getDateFunction(Date d) {
        return "timestamp '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(d) + "'";
    }

    static String quote(String s) {
        return "'" + s.replace("'", "''") + "'";
    }

    static String literal(MboValueInfo vi, Object v) {
        if (v == null) return "null";
        if (v instanceof Boolean) return (Boolean) v ? "1" : "0";
        if (v instanceof Date) return getDateFunction((Date) v);
        if (v instanceof Number) return MboValue.format(vi, v);
        if (v instanceof byte[]) return quote(MboValue.format(vi, v));
        return quote(v.toString());
    }

    /** The SQL text with every bind replaced; a bind that cannot be resolved stays as written. */
    public String format() {
        try {
            return replace(true);
        } catch (MXException | RemoteException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** The text with :attr replaced by the record's values as plain text (unresolved ones kept when setIgnoreUnresolved). */
    public String resolveContent() throws MXException, RemoteException {
        return replace(false);
    }

    private String replace(boolean asSql) throws MXException, RemoteException {
        StringBuilder out = new StringBuilder();
        int n = sql.length();
        boolean quoted = false;
        for (int i = 0; i < n; i++) {
            char ch = sql.charAt(i);
            if (asSql && ch == '\'') {
                quoted = !quoted;
                out.append(ch);
                continue;
            }
            if (ch != ':' || quoted || i + 1 >= n || i > 0 && (sql.charAt(i - 1) == ':' || Character.isLetterOrDigit(sql.charAt(i - 1)))
                    || sql.charAt(i + 1) == ':') {
                out.append(ch);
                continue;
            }
            int j = i + 1;
            String token;
            if (sql.charAt(j) == '&') {
                int end = sql.indexOf('&', j + 1);
                if (end < 0) {
                    out.append(ch);
                    continue;
                }
                token = sql.substring(j, end + 1);
                j = end + 1;
            } else {
                while (j < n && (Character.isLetterOrDigit(sql.charAt(j)) || sql.charAt(j) == '_' || sql.charAt(j) == '.'
                        && j + 1 < n && Character.isLetter(sql.charAt(j + 1)))) j++;
                token = sql.substring(i + 1, j);
            }
            String value = token.isEmpty() ? null : resolve(token, asSql);
            if (value == null) {
                out.append(ch);
                continue;
            }
            out.append(value);
            i = j - 1;
        }
        return out.toString();
    }

    /** The replacement text of a bind, or null to keep it as written. */
    private String resolve(String token, boolean asSql) throws MXException, RemoteException {
        if (Character.isDigit(token.charAt(0))) return asSql ? params.get(Integer.valueOf(token)) : null;
        String t = token.toLowerCase();
        if (asSql && t.equals("yes")) return "1";
        if (asSql && t.equals("no")) return "0";
        UserInfo user = ui != null ? ui : mbo != null ? mbo.getUserInfo() : null;
        if (t.equals("&user&") || t.equals("&username&")) return user == null ? null : asSql ? quote(user.getUserName()) : user.getUserName();
        if (t.equals("&personid&")) return user == null ? null : asSql ? quote(user.getPersonId()) : user.getPersonId();
        if (t.equals("&date&") || t.equals("&sysdate&")) return asSql ? getDateFunction(new Date()) : MboValue.format(ALN, new Date());
        if (mbo == null || t.startsWith("&")) return null;
        Mbo m = (Mbo) mbo;
        MboValue v;
        try {
            v = m.getMboValue(token);
        } catch (MXException e) {
            if (!asSql && !ignoreUnresolved) throw e;
            return null;
        }
        return asSql ? literal(v.info, v.value) : v.getString();
    }
}
