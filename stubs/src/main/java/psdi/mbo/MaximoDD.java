/*
 * Stand-in for the host's psdi.mbo.MaximoDD: the data dictionary read from maxobject, maxattribute and
 * maxrelationship (cached per object, cache name "MAXIMODD"). A persistent object's table columns that have
 * no maxattribute row become attributes from the JDBC metadata (varchar ALN, text CLOB, smallint/boolean
 * YORN, integer INTEGER, bigint BIGINT, numeric DECIMAL, float FLOAT, date/timestamp/time, bytea BLOB).
 * It builds the sets (the class in maxobject.classname, else the generic CustomMboSet, or
 * NonPersistentCustomMboSet for a non-persistent object) and holds the connections the sets read and save
 * with. Not rebuilt: the host's configuration database tooling.
 */
package psdi.mbo;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import psdi.mbo.custapp.CustomMboSet;
import psdi.mbo.custapp.NonPersistentCustomMboSet;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.util.MXUnknownObjectException;

public class MaximoDD implements MaximoCache {
    private static final int IDLE_CONNECTIONS = 8;
    private static final Map<String, Class<?>> CLASSES = new ConcurrentHashMap<>();

    private final DBManager db;
    private final Map<String, MboSetInfo> infos = new ConcurrentHashMap<>();
    private final ConcurrentLinkedQueue<Connection> idle = new ConcurrentLinkedQueue<>();
    private final Translate translator = new Translate(this);

    public MaximoDD(DBManager db) {
        this.db = db;
    }

    public String getName() { return "MAXIMODD"; }
    public void init() throws MXException { infos.clear(); }
    public void reload() throws MXException { infos.clear(); }
    public void reload(String key) throws MXException { infos.remove(key.toUpperCase()); }

    public Translate getTranslator() { return translator; }

    /** The metadata of an object, or null when maxobject does not hold it. */
    public MboSetInfo getMboSetInfo(String objectName) {
        String name = objectName.toUpperCase();
        MboSetInfo si = infos.get(name);
        if (si == null) {
            try {
                si = load(name);
            } catch (SQLException e) {
                throw new IllegalStateException("Metadata of " + name + " could not be read: " + e.getMessage(), e);
            }
            if (si != null) infos.put(name, si);
        }
        return si;
    }

    /** A new, unread set of the object for the user (MXServer.getMboSet). */
    public MboSetRemote getMboSet(String objectName, UserInfo ui) throws MXException, RemoteException {
        return createSet(objectName, ui, null, null, null);
    }

    /** Closes the idle connections (the server stops). */
    public void close() {
        for (Connection c; (c = idle.poll()) != null; ) {
            try {
                c.close();
            } catch (SQLException ignored) {
                // dropped either way
            }
        }
    }

    MboSet createSet(String objectName, UserInfo ui, Mbo owner, String relName, String where) throws MXException, RemoteException {
        MboSetInfo si = getMboSetInfo(objectName);
        if (si == null) throw new MXUnknownObjectException("system", "unknownobject", new Object[]{objectName});
        MboSet set;
        if (si.className == null || si.className.trim().isEmpty()) {
            set = si.isPersistent() ? new CustomMboSet(MXServer.getMXServer()) : new NonPersistentCustomMboSet(MXServer.getMXServer());
        } else {
            Object o = construct(si.className, psdi.mbo.MboServerInterface.class, MXServer.getMXServer());
            if (!(o instanceof MboSet)) throw new MXSystemException("system", "notmboset", new ClassCastException(si.className));
            set = (MboSet) o;
        }
        set.attach(this, si, ui, owner, relName, where);
        set.init();
        return set;
    }

    static MboValueAdapter newFieldClass(String className, MboValue mv) throws MXException {
        return (MboValueAdapter) construct(className, MboValue.class, mv);
    }

    /** Builds a class of the add-on by name through its one-argument constructor, else its no-argument one. */
    private static Object construct(String className, Class<?> argType, Object arg) throws MXException {
        try {
            Class<?> c = CLASSES.computeIfAbsent(className, n -> {
                try {
                    ClassLoader cl = Thread.currentThread().getContextClassLoader();
                    return Class.forName(n, true, cl != null ? cl : MaximoDD.class.getClassLoader());
                } catch (ClassNotFoundException e) {
                    throw new IllegalArgumentException(e);
                }
            });
            try {
                Constructor<?> k = c.getConstructor(argType);
                return k.newInstance(arg);
            } catch (NoSuchMethodException e) {
                Object o = c.getConstructor().newInstance();
                if (o instanceof MboValueAdapter) ((MboValueAdapter) o).mboValue = (MboValue) arg;
                return o;
            }
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof MXException) throw (MXException) e.getCause();
            throw new MXSystemException("system", "classinit", e.getCause());
        } catch (ReflectiveOperationException | IllegalArgumentException | LinkageError e) {
            throw new MXSystemException("system", "classnotfound", e);
        }
    }

    // ------------------------------------------------------------------ connections and sequence

    Connection borrow() throws SQLException {
        for (Connection c; (c = idle.poll()) != null; ) {
            if (c.isValid(2)) return c;
            c.close();
        }
        return db.newConnection();
    }

    void release(Connection c) {
        try {
            if (c.getAutoCommit() && !c.isClosed() && idle.size() < IDLE_CONNECTIONS) idle.offer(c);
            else c.close();
        } catch (SQLException ignored) {
            // dropped
        }
    }

    /** The next number of the maxseq sequence (unique ids and autokeys). */
    long nextSequence() throws MXException {
        Connection c = null;
        try {
            c = borrow();
            return MaxSequence.generateKey(c, null, null);
        } catch (SQLException e) {
            throw new MXApplicationException("system", "sql", new Object[]{e.getMessage()}, e);
        } finally {
            if (c != null) release(c);
        }
    }

    // ------------------------------------------------------------------ loading

    RelationInfo loadRelation(String parent, String name) {
        try (Connection c = db.newConnection();
             PreparedStatement ps = c.prepareStatement("select child, whereclause from maxrelationship where upper(parent) = ? and upper(name) = ?")) {
            ps.setString(1, parent);
            ps.setString(2, name);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? new RelationInfo(rs.getString(1).toUpperCase(), rs.getString(2)) : null;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Relationship " + parent + "." + name + " could not be read: " + e.getMessage(), e);
        }
    }

    private MboSetInfo load(String name) throws SQLException {
        Connection c = borrow();
        try {
            String entity, className, uniqueId;
            boolean persistent;
            try (PreparedStatement ps = c.prepareStatement("select entityname, classname, persistent, uniqueidname from maxobject where upper(objectname) = ?")) {
                ps.setString(1, name);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) return null;
                    entity = rs.getString(1) != null ? rs.getString(1).toUpperCase() : name;
                    className = rs.getString(2);
                    persistent = rs.getInt(3) != 0;
                    uniqueId = rs.getString(4) != null ? rs.getString(4).toUpperCase() : name + "ID";
                }
            }
            Map<String, MboValueInfo> attrs = new LinkedHashMap<>();
            try (PreparedStatement ps = c.prepareStatement("select attributename, columnname, maxtype, length, scale, required, persistent,"
                    + " classname, domainid, defaultvalue, title, autokeyname from maxattribute where upper(objectname) = ? order by attributeno, attributename")) {
                ps.setString(1, name);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        String a = rs.getString(1).toUpperCase();
                        attrs.put(a, new MboValueInfo(name, a, rs.getString(2) == null ? a : rs.getString(2).toUpperCase(), rs.getString(3),
                                rs.getInt(4), rs.getInt(5), rs.getInt(6) != 0, persistent && rs.getInt(7) != 0, rs.getString(8),
                                rs.getString(9), rs.getString(10), rs.getString(11), rs.getString(12)));
                    }
                }
            }
            Map<String, Integer> columns = new LinkedHashMap<>();
            List<String> keys = new ArrayList<>();
            if (persistent) {
                DatabaseMetaData md = c.getMetaData();
                try (ResultSet rs = md.getColumns(null, null, entity.toLowerCase(), null)) {
                    while (rs.next()) {
                        String col = rs.getString("COLUMN_NAME").toUpperCase();
                        int type = rs.getInt("DATA_TYPE");
                        columns.put(col.toLowerCase(), type);
                        boolean listed = false;
                        for (MboValueInfo vi : attrs.values()) listed |= vi.columnName.equals(col);
                        if (!listed) {
                            attrs.put(col, new MboValueInfo(name, col, col, typeOf(type, rs.getString("TYPE_NAME")),
                                    type == Types.VARCHAR || type == Types.CHAR ? rs.getInt("COLUMN_SIZE") : 0, Math.max(rs.getInt("DECIMAL_DIGITS"), 0),
                                    false, true, null, null, null, null, null));
                        }
                    }
                }
                try (ResultSet rs = md.getPrimaryKeys(null, null, entity.toLowerCase())) {
                    while (rs.next()) {
                        String col = rs.getString("COLUMN_NAME").toUpperCase();
                        for (MboValueInfo vi : attrs.values()) if (vi.columnName.equals(col)) keys.add(vi.name);
                    }
                }
            }
            if (keys.isEmpty()) keys.add(uniqueId);
            return new MboSetInfo(this, name, entity, className, persistent, uniqueId, new ArrayList<>(attrs.values()),
                    columns, keys.toArray(new String[0]));
        } finally {
            release(c);
        }
    }

    private static String typeOf(int type, String typeName) {
        switch (type) {
            case Types.SMALLINT: case Types.BIT: case Types.BOOLEAN: case Types.TINYINT: return "YORN";
            case Types.INTEGER: return "INTEGER";
            case Types.BIGINT: return "BIGINT";
            case Types.NUMERIC: case Types.DECIMAL: return "DECIMAL";
            case Types.REAL: case Types.DOUBLE: case Types.FLOAT: return "FLOAT";
            case Types.DATE: return "DATE";
            case Types.TIME: return "TIME";
            case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE: return "DATETIME";
            case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB: return "BLOB";
            default: return "text".equalsIgnoreCase(typeName) ? "CLOB" : "ALN";
        }
    }
}
