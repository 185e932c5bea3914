/*
 * Stand-in for the host's psdi.mbo.Mbo: one record of an object, read from or written to its table over
 * JDBC. Typed getters and setters (dotted paths REL.ATTR follow relationships), field flags, relationship
 * sets cached per record (read again once its values bind them otherwise), the lifecycle hooks the host calls (init, add, modify, canDelete, delete,
 * undelete, save) and the row write done by save(). Not rebuilt: the host's security checks per user,
 * sites/organizations, multi-language columns, audit, e-signature.
 */
package psdi.mbo;

import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import psdi.security.UserInfo;
import psdi.txn.MXTransaction;
import psdi.util.MXAccessException;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

public abstract class Mbo implements MboRemote, MboConstants {
    private static final MXLogger LOG = MXLoggerFactory.getLogger("maximo.mbo");

    private final MboSet set;
    private final Map<String, MboValue> values = new LinkedHashMap<>();
    private final Map<String, MboSet> related = new LinkedHashMap<>();
    private boolean added;
    private boolean deleted;
    private boolean modified;
    private boolean selected;
    private boolean initializing = true;
    private long flags;
    /** The save transaction that wrote this record's row and has not ended yet. */
    SaveTransaction writtenIn;

    public Mbo(MboSet ms) throws RemoteException {
        this.set = ms;
        for (MboValueInfo vi : ms.info.attributes()) values.put(vi.name, new MboValue(this, vi));
    }

    // ------------------------------------------------------------------ framework steps (called by MboSet)

    /** Fills the fields from a row (null for a new record), builds the field classes and runs initValue/initFieldFlagsOnMbo/init. */
    void initialize(Map<String, Object> row, boolean isNew) throws MXException, RemoteException {
        added = isNew;
        for (MboValue mv : values.values()) {
            Object v = row != null ? row.get(mv.info.columnName.toLowerCase()) : isNew ? defaultValue(mv.info.defaultValue) : null;
            mv.setRaw(v);
            mv.initial = isNew ? null : mv.value;
        }
        for (MboValue mv : values.values()) {
            if (mv.info.className != null) mv.fieldClass = MaximoDD.newFieldClass(mv.info.className, mv);
        }
        for (MboValue mv : values.values()) {
            if (mv.fieldClass != null) mv.fieldClass.initValue();
        }
        for (String name : values.keySet()) initFieldFlagsOnMbo(name);
        init();
        initializing = false;
    }

    /** A default from maxattribute; &SYSDATE&, &USERNAME& and &PERSONID& stand for now and the set's user. */
    private Object defaultValue(String d) throws RemoteException {
        if (d == null) return null;
        switch (d.toUpperCase()) {
            case "&SYSDATE&": return new Date();
            case "&USERNAME&": return getUserInfo().getUserName();
            case "&PERSONID&": return getUserInfo().getPersonId();
            default: return d;
        }
    }

    /**
     * Called by MboValue after a value changed: marks the record changed and, for new and stored records alike,
     * calls modify() when the field is persistent. Values set while the record is built (field classes'
     * initValue, init()) are part of building it, not changes.
     */
    void valueChanged(MboValue mv) throws MXException, RemoteException {
        if (initializing) return;
        modified = true;
        if (mv.info.persistent) modify();
    }

    boolean isInitializing() {
        return initializing;
    }

    boolean isReadOnly() {
        return isFlagSet(READONLY) || set.isFlagSetInternal(READONLY);
    }

    /** A new record not deleted again, a deleted stored record, or a changed one. */
    boolean toBeSaved() {
        return added != deleted || modified && !added;
    }

    Map<String, MboSet> relatedSets() { return related; }

    MboSet mboSet() { return set; }

    /** Forgets the record's changes after a commit: the current values become the stored ones. */
    void committed() {
        writtenIn = null;
        added = false;
        modified = false;
        for (MboValue mv : values.values()) {
            mv.initial = mv.value;
            mv.modified = false;
        }
    }

    MboValue mv(String attr) throws MXException {
        MboValue v = values.get(attr.toUpperCase());
        if (v == null) throw new MXApplicationException("system", "noattribute", new Object[]{attr, getNameInternal()});
        return v;
    }

    private String getNameInternal() { return set.info.getObjectName(); }

    /** The field at a path: ATTR, or REL.ATTR / REL.REL.ATTR through the first record of each relationship (null when none). */
    private MboValue path(String attr) throws MXException, RemoteException {
        int dot = attr.indexOf('.');
        if (dot < 0) return mv(attr);
        MboRemote m = getMboSet(attr.substring(0, dot)).getMbo(0);
        return m == null ? null : ((Mbo) m).path(attr.substring(dot + 1));
    }

    private void set(String attr, Object v, long access) throws MXException, RemoteException {
        MboValue mv = path(attr);
        if (mv == null) throw new MXApplicationException("system", "norelatedmbo", new Object[]{attr});
        mv.set(v, access);
    }

    /** A set of another object related by a where clause with :attr binds from this record, not cached. */
    MboSet newSet(String objectName, String relName, String where) throws MXException, RemoteException {
        return set.dd().createSet(objectName, getUserInfo(), this, relName, where);
    }

    // ------------------------------------------------------------------ identity and context

    public String getName() throws RemoteException { return getNameInternal(); }

    public boolean isBasedOn(String objectName) throws RemoteException {
        return getNameInternal().equalsIgnoreCase(objectName);
    }

    public UserInfo getUserInfo() throws RemoteException { return set.getUserInfo(); }
    public MboRemote getOwner() throws RemoteException { return set.getOwner(); }
    public MboSetRemote getThisMboSet() throws RemoteException { return set; }
    public MXTransaction getMXTransaction() throws RemoteException { return set.getMXTransaction(); }
    public MboSetInfo getMboSetInfo(String objectName) throws RemoteException { return set.dd().getMboSetInfo(objectName); }
    public MXLogger getMboLogger() { return LOG; }

    public String getUniqueIDName() throws MXException, RemoteException { return set.info.getUniqueIDName(); }

    public long getUniqueIDValue() throws MXException, RemoteException {
        MboValue v = values.get(set.info.getUniqueIDName());
        return v == null ? 0L : MboValue.toLong(v.value);
    }

    /** Fills each autokey attribute (maxattribute.autokeyname set) that is still empty with the next number of the sequence. */
    public void generateAutoKey() throws MXException, RemoteException {
        for (MboValue mv : values.values()) {
            if (mv.info.autoKey != null && mv.isNull()) mv.setRaw(String.valueOf(set.dd().nextSequence()));
        }
    }

    // ------------------------------------------------------------------ getters

    public MboValue getMboValue(String attr) throws MXException, RemoteException {
        MboValue v = path(attr);
        if (v == null) throw new MXApplicationException("system", "norelatedmbo", new Object[]{attr});
        return v;
    }

    public String getString(String attr) throws MXException, RemoteException {
        MboValue v = path(attr);
        return v == null ? "" : v.getString();
    }

    public long getLong(String attr) throws MXException, RemoteException {
        MboValue v = path(attr);
        return v == null ? 0L : v.getLong();
    }

    public int getInt(String attr) throws MXException, RemoteException {
        MboValue v = path(attr);
        return v == null ? 0 : v.getInt();
    }

    public float getFloat(String attr) throws MXException, RemoteException {
        MboValue v = path(attr);
        return v == null ? 0f : (float) v.getDouble();
    }

    public double getDouble(String attr) throws MXException, RemoteException {
        MboValue v = path(attr);
        return v == null ? 0d : v.getDouble();
    }

    public boolean getBoolean(String attr) throws MXException, RemoteException {
        MboValue v = path(attr);
        return v != null && v.getBoolean();
    }

    public Date getDate(String attr) throws MXException, RemoteException {
        MboValue v = path(attr);
        return v == null ? null : v.getDate();
    }

    public byte[] getBytes(String attr) throws MXException, RemoteException {
        MboValue v = path(attr);
        return v == null ? null : v.getBytes();
    }

    public boolean isNull(String attr) throws MXException, RemoteException {
        MboValue v = path(attr);
        return v == null || v.isNull();
    }

    public String getNaryMboValueAsString(String expr) throws MXException, RemoteException {
        return getString(expr);
    }

    public MboValueData getMboValueData(String attr) throws MXException, RemoteException {
        MboValue v = getMboValue(attr);
        return new MboValueData(v.isNull(), v.info.length);
    }

    public boolean isModified(String attr) throws MXException, RemoteException {
        return getMboValue(attr).isModified();
    }

    /** The value as read from the database (null for a new record). */
    public Object getDatabaseValue(String attr) throws MXException, RemoteException {
        return getMboValue(attr).initial;
    }

    public MboSetRemote getList(String attr) throws MXException, RemoteException {
        return getMboValue(attr).getList();
    }

    // ------------------------------------------------------------------ setters

    public void setValue(String attr, String v) throws MXException, RemoteException { set(attr, v, 0L); }
    public void setValue(String attr, String v, long access) throws MXException, RemoteException { set(attr, v, access); }
    public void setValue(String attr, long v) throws MXException, RemoteException { set(attr, v, 0L); }
    public void setValue(String attr, long v, long access) throws MXException, RemoteException { set(attr, v, access); }
    public void setValue(String attr, int v) throws MXException, RemoteException { set(attr, (long) v, 0L); }
    public void setValue(String attr, int v, long access) throws MXException, RemoteException { set(attr, (long) v, access); }
    public void setValue(String attr, short v, long access) throws MXException, RemoteException { set(attr, (long) v, access); }
    public void setValue(String attr, byte v, long access) throws MXException, RemoteException { set(attr, (long) v, access); }
    public void setValue(String attr, float v, long access) throws MXException, RemoteException { set(attr, (double) v, access); }
    public void setValue(String attr, double v) throws MXException, RemoteException { set(attr, v, 0L); }
    public void setValue(String attr, double v, long access) throws MXException, RemoteException { set(attr, v, access); }
    public void setValue(String attr, boolean v) throws MXException, RemoteException { set(attr, v, 0L); }
    public void setValue(String attr, boolean v, long access) throws MXException, RemoteException { set(attr, v, access); }
    public void setValue(String attr, Date v) throws MXException, RemoteException { set(attr, v, 0L); }
    public void setValue(String attr, Date v, long access) throws MXException, RemoteException { set(attr, v, access); }
    public void setValue(String attr, byte[] v) throws MXException, RemoteException { set(attr, v, 0L); }
    public void setValue(String attr, byte[] v, long access) throws MXException, RemoteException { set(attr, v, access); }
    public void setValueNull(String attr) throws MXException, RemoteException { set(attr, null, 0L); }
    public void setValueNull(String attr, long access) throws MXException, RemoteException { set(attr, null, access); }

    public void setFieldFlag(String attr, long flag, boolean state) throws MXException {
        mv(attr).flag(flag, state);
    }

    public void setFieldFlag(String[] attrs, long flag, boolean state) throws MXException {
        for (String a : attrs) setFieldFlag(a, flag, state);
    }

    // ------------------------------------------------------------------ relationships

    /**
     * The set of a relationship from maxrelationship (or REL.REL...), created once per record and kept; read again
     * (when it has nothing to save) once the record's values bind its where otherwise than when it was read.
     */
    public MboSetRemote getMboSet(String rel) throws MXException, RemoteException {
        String key = rel.toUpperCase();
        MboSet s = related.get(key);
        if (s != null && s.boundAnew() && !s.toBeSaved()) s.reset();
        if (s != null) return s;
        int dot = key.indexOf('.');
        if (dot > 0) {
            MboRemote first = getMboSet(key.substring(0, dot)).getMbo(0);
            if (first != null) return first.getMboSet(key.substring(dot + 1));
            String dest = getNameInternal();
            for (String part : key.split("\\.")) dest = relation(dest, part).getDest();
            return newSet(dest, key, "1=0");
        }
        RelationInfo ri = relation(getNameInternal(), key);
        s = newSet(ri.getDest(), key, ri.getSqlExpr());
        related.put(key, s);
        return s;
    }

    private RelationInfo relation(String objectName, String rel) throws MXException {
        MboSetInfo si = set.dd().getMboSetInfo(objectName);
        RelationInfo ri = si == null ? null : si.getRelationInfo(rel);
        if (ri == null) throw new MXApplicationException("system", "norelationship", new Object[]{rel, objectName});
        return ri;
    }

    public MboSetRemote getMboSet(String rel, String objectName) throws MXException, RemoteException {
        return getMboSet(rel, objectName, "");
    }

    /**
     * An ad-hoc relationship ("$name") to an object with a where clause (binds from this record), kept like a
     * named one; asked again under that name with another where clause, a new set with that clause takes its place;
     * read again like a named one when the record's values bind the clause otherwise.
     */
    public MboSetRemote getMboSet(String rel, String objectName, String where) throws MXException, RemoteException {
        String key = rel.toUpperCase();
        MboSet s = related.get(key);
        if (s == null || !s.relationWhere().equals(where == null ? "" : where)) {
            s = newSet(objectName, key, where);
            related.put(key, s);
        } else if (s.boundAnew() && !s.toBeSaved()) {
            s.reset();
        }
        return s;
    }

    /** The set already made for the relationship, or null. */
    public MboSetRemote getInstanciatedMboSet(String rel) throws RemoteException {
        return related.get(rel.toUpperCase());
    }

    // ------------------------------------------------------------------ state

    public boolean toBeAdded() { return added; }
    public boolean toBeDeleted() { return deleted; }
    public boolean toBeUpdated() { return modified && !added && !deleted; }
    public void setModified(boolean b) throws RemoteException { modified = b; }
    public void setFlag(long flag, boolean state) throws RemoteException { flags = state ? flags | flag : flags & ~flag; }
    public boolean isFlagSet(long flag) { return (flags & flag) == flag; }
    public boolean isSelected() throws MXException, RemoteException { return selected; }
    public void select() throws MXException, RemoteException { selected = true; }
    public void unselect() throws MXException, RemoteException { selected = false; }

    // ------------------------------------------------------------------ hooks and actions

    /** Hook after the fields are set up, for loaded and for new records (toBeAdded() tells which). */
    public void init() throws MXException {
    }

    /** Hook per attribute while the fields are set up: applies the attribute's REQUIRED flag from the metadata. */
    public void initFieldFlagsOnMbo(String attr) throws MXException {
        MboValue v = mv(attr);
        v.flag(REQUIRED, v.info.required || v.isFlagSet(REQUIRED));
    }

    /** A new record: takes its unique id from the sequence and fills its autokeys. */
    public void add() throws MXException, RemoteException {
        MboValue id = values.get(set.info.getUniqueIDName());
        if (id != null && id.value == null && set.info.isPersistent()) id.setRaw(set.dd().nextSequence());
        generateAutoKey();
    }

    /** Marks the record changed; called on each change of a persistent field (also by the add-on itself). */
    public void modify() throws MXException, RemoteException {
        modified = true;
    }

    /** Refuses the delete of a read-only record. */
    public void canDelete() throws MXException, RemoteException {
        if (isReadOnly()) throw new MXAccessException("access", "readonly", new Object[]{getNameInternal()});
    }

    public void delete() throws MXException, RemoteException {
        delete(0L);
    }

    /** Marks the record for deletion at the next save (canDelete() first unless NOACCESSCHECK). */
    public void delete(long access) throws MXException, RemoteException {
        if ((access & NOACCESSCHECK) == 0) canDelete();
        deleted = true;
    }

    public void undelete() throws MXException, RemoteException {
        deleted = false;
    }

    /** A copy of this record added to the same set: every stored field except the unique id and the rowstamp. */
    public MboRemote duplicate() throws MXException, RemoteException {
        Mbo copy = (Mbo) set.add();
        for (MboValue mv : values.values()) {
            String n = mv.info.name;
            if (mv.info.persistent && !n.equals(set.info.getUniqueIDName()) && !n.equals("ROWSTAMP") && mv.value != null) {
                copy.mv(n).set(mv.value, NOACCESSCHECK | NOVALIDATION);
            }
        }
        return copy;
    }

    /** Checks that every REQUIRED field of a record to be saved holds a value. */
    public void validate() throws MXException, RemoteException {
        for (MboValue mv : values.values()) {
            if (mv.isFlagSet(REQUIRED) && mv.isNull()) {
                throw new MXApplicationException("system", "null", new Object[]{mv.info.title, getNameInternal()});
            }
        }
    }

    /**
     * Writes the row inside the running save transaction: insert of the non-null fields for a new record
     * (the table's defaults fill the rest), update of the changed stored fields, delete for a deleted one.
     * The stored row comes back (returning *), so defaults and the rowstamp set by the database are seen.
     */
    protected void save() throws MXException, RemoteException {
        if (!set.info.isPersistent() || added && deleted) return;
        SaveTransaction txn = set.txn();
        MboSetInfo si = set.info;
        List<MboValue> cols = new ArrayList<>();
        for (MboValue mv : values.values()) {
            if (si.hasColumn(mv.info.columnName) && (added ? mv.value != null : mv.modified)) cols.add(mv);
        }
        String op = deleted ? "delete" : added ? "add" : "update";
        StringBuilder sql = new StringBuilder();
        if (deleted) {
            sql.append("delete from ").append(si.getEntityName());
        } else if (added) {
            StringBuilder names = new StringBuilder();
            StringBuilder marks = new StringBuilder();
            for (MboValue mv : cols) {
                names.append(names.length() == 0 ? "" : ", ").append(mv.info.columnName);
                marks.append(marks.length() == 0 ? "?" : ", ?");
            }
            sql.append("insert into ").append(si.getEntityName()).append(cols.isEmpty() ? " default values"
                    : " (" + names + ") values (" + marks + ")");
        } else {
            if (cols.isEmpty()) return;
            sql.append("update ").append(si.getEntityName()).append(" set ");
            for (int i = 0; i < cols.size(); i++) sql.append(i == 0 ? "" : ", ").append(cols.get(i).info.columnName).append(" = ?");
        }
        List<MboValue> keys = new ArrayList<>();
        if (!added) {
            for (String k : si.rowKey()) keys.add(mv(k));
            sql.append(" where ");
            for (int i = 0; i < keys.size(); i++) sql.append(i == 0 ? "" : " and ").append(keys.get(i).info.columnName).append(" = ?");
        }
        if (!deleted) sql.append(" returning *");
        try (PreparedStatement ps = txn.connection().prepareStatement(sql.toString())) {
            int i = 1;
            if (!deleted) for (MboValue mv : cols) si.bind(ps, i++, mv.info.columnName, mv.value);
            for (MboValue k : keys) si.bind(ps, i++, k.info.columnName, k.initial);
            if (deleted) {
                ps.executeUpdate();
            } else {
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) throw new MXApplicationException("system", "rowgone", new Object[]{getNameInternal(), getUniqueIDValue()});
                    for (MboValue mv : values.values()) {
                        if (si.hasColumn(mv.info.columnName)) mv.setRaw(rs.getObject(mv.info.columnName.toLowerCase()));
                    }
                }
            }
        } catch (SQLException e) {
            throw new MXApplicationException("system", "sql", new Object[]{e.getMessage() + " [" + sql + "]"}, e);
        }
        txn.written(this, op);
    }
}
