/*
 * Stand-in for the host's psdi.mbo.MboSet: the records of one object selected by a where clause over JDBC.
 * The where is the relationship's (binds from the owner record, resolved at each fetch) and the set's own
 * setWhere/setUserWhere/setQbe parts; rows are read on first use and turned into records as they are
 * reached. add/delete/remove/copy act in memory; save() writes the tree of changed records and their
 * relationship sets in one transaction (SaveTransaction). Not rebuilt: the host's paging of large results,
 * per-user data restrictions, row locking, and sets shared with the UI's cache.
 */
package psdi.mbo;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import psdi.security.UserInfo;
import psdi.txn.MXTransaction;
import psdi.util.MXAccessException;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

public abstract class MboSet implements MboSetRemote {
    private static final MXLogger SQL_LOG = MXLoggerFactory.getLogger("maximo.sql");
    private static final int LARGE_FETCH = 5000;

    MaximoDD dd;
    MboSetInfo info;
    private UserInfo ui;
    private Mbo owner;
    private String relationName;
    private String relationWhere = "";
    private String where = "";
    private String userWhere = "";
    private String orderBy = "";
    private final Map<String, String> qbe = new LinkedHashMap<>();
    private long flags;
    private boolean largeFetchLogDisabled;
    private SaveTransaction txn;

    /** The records reached so far (loaded or added), in set order. */
    protected Vector mboVec = new Vector();
    private final List<Mbo> removedDeleted = new ArrayList<>();
    private List<Map<String, Object>> rows = Collections.emptyList();
    private int nextRow;
    private boolean fetched;
    private String readWith;
    private int position = -1;
    private Mbo zombie;

    public MboSet(MboServerInterface ms) throws RemoteException {
    }

    protected abstract Mbo getMboInstance(MboSet ms) throws MXException, RemoteException;

    /** Set up by MaximoDD right after construction, before init(). */
    void attach(MaximoDD dd, MboSetInfo info, UserInfo ui, Mbo owner, String relationName, String relationWhere) {
        this.dd = dd;
        this.info = info;
        this.ui = ui;
        this.owner = owner;
        this.relationName = relationName;
        this.relationWhere = relationWhere == null ? "" : relationWhere;
    }

    MaximoDD dd() { return dd; }

    /** The relationship's where clause as given, before its binds. */
    String relationWhere() { return relationWhere; }

    /** The transaction of the set tree: a relationship set shares its owner's. */
    SaveTransaction txn() {
        if (owner != null) return owner.mboSet().txn();
        if (txn == null) txn = new SaveTransaction(dd);
        return txn;
    }

    boolean isFlagSetInternal(long flag) { return (flags & flag) == flag; }

    @SuppressWarnings("unchecked")
    List<Mbo> mbos() { return new ArrayList<Mbo>(mboVec); }

    // ------------------------------------------------------------------ hooks

    /** Hook after the set is built (owner and relationship known). */
    public void init() throws MXException, RemoteException {
    }

    /** Refuses adding to a read-only set. */
    public void canAdd() throws MXException, RemoteException {
        if (isFlagSetInternal(MboConstants.READONLY)) throw new MXAccessException("access", "readonly", new Object[]{getName()});
    }

    /** Validates each record to be saved (required fields); called before the rows are written. */
    public void validate() throws MXException, RemoteException {
        for (Mbo m : mbos()) {
            if (m.toBeSaved() && !m.toBeDeleted()) m.validate();
        }
    }

    /** Writes each changed record not yet written by the running save (Mbo.save()) and then the relationship sets with changes of every record reached. */
    public void saveMbos() throws MXException, RemoteException {
        List<Mbo> all = mbos();
        all.addAll(removedDeleted);
        for (Mbo m : all) {
            if (m.toBeSaved() && m.writtenIn != txn()) m.save();
            for (MboSet rs : new ArrayList<>(m.relatedSets().values())) if (rs.toBeSaved()) rs.saveMbos();
        }
    }

    // ------------------------------------------------------------------ identity

    public String getName() throws RemoteException { return info.getObjectName(); }
    public UserInfo getUserInfo() throws RemoteException { return ui; }
    public MboRemote getOwner() throws RemoteException { return owner; }
    public MboSetInfo getMboSetInfo() throws RemoteException { return info; }
    public String[] getKeyAttributes() throws RemoteException { return info.keyAttributes.clone(); }
    public MXTransaction getMXTransaction() throws RemoteException { return txn(); }
    public String getRelationName() throws RemoteException { return relationName; }

    /** The application of the owner's set; sets made here are not opened by an application of their own. */
    public String getApp() throws RemoteException { return owner == null ? null : owner.mboSet().getApp(); }

    /** The attribute's metadata; REL.ATTR looks in the relationship's object. */
    public MboValueInfo getMboValueInfoStatic(String attr) throws MXException, RemoteException {
        MboSetInfo si = info;
        String[] parts = attr.toUpperCase().split("\\.");
        for (int i = 0; i < parts.length - 1 && si != null; i++) {
            RelationInfo ri = si.getRelationInfo(parts[i]);
            si = ri == null ? null : dd.getMboSetInfo(ri.getDest());
        }
        return si == null ? null : si.getMboValueInfo(parts[parts.length - 1]);
    }

    // ------------------------------------------------------------------ where clauses

    public void setWhere(String w) throws RemoteException { where = w == null ? "" : w; }
    public String getWhere() throws RemoteException { return where; }
    public void setUserWhere(String w) throws MXException, RemoteException { userWhere = w == null ? "" : w; }
    public String getUserWhere() throws MXException, RemoteException { return userWhere; }
    public void setOrderBy(String o) throws RemoteException { orderBy = o == null ? "" : o; }
    public String getOrderBy() throws RemoteException { return orderBy; }

    /** The relationship's where clause with the owner's values bound. */
    public String getRelationship() throws RemoteException {
        try {
            return owner == null ? relationWhere : new SqlFormat(owner, relationWhere).format();
        } catch (RuntimeException e) {
            throw new RemoteException(e.getMessage(), e);
        }
    }

    public void setQbe(String attr, String v) throws MXException, RemoteException {
        if (v == null || v.isEmpty()) qbe.remove(attr.toUpperCase());
        else qbe.put(attr.toUpperCase(), v);
    }

    public boolean hasQbe() throws MXException, RemoteException { return !qbe.isEmpty(); }
    public void resetQbe() throws MXException, RemoteException { qbe.clear(); }

    public String getUserAndQbeWhere() throws MXException, RemoteException {
        List<String> parts = new ArrayList<>();
        if (!userWhere.trim().isEmpty()) parts.add(userWhere);
        for (Map.Entry<String, String> e : qbe.entrySet()) parts.add(qbeCondition(e.getKey(), e.getValue()));
        return and(parts);
    }

    public String getCompleteWhere() throws MXException, RemoteException {
        List<String> parts = new ArrayList<>();
        String rel = getRelationship();
        if (!rel.trim().isEmpty()) parts.add(rel);
        // the set's own where may hold :yes/:no, :&user& and :attr of the owner, as the host resolves them
        if (!where.trim().isEmpty()) parts.add(where.indexOf(':') < 0 ? where : resolve(where));
        String uq = getUserAndQbeWhere();
        if (!uq.isEmpty()) parts.add(uq);
        return and(parts);
    }

    private String resolve(String clause) throws RemoteException {
        try {
            return new SqlFormat(owner, ui, clause).format();
        } catch (RuntimeException e) {
            throw new RemoteException(e.getMessage(), e);
        }
    }

    private static String and(List<String> parts) {
        if (parts.size() == 1) return parts.get(0);
        StringBuilder sb = new StringBuilder();
        for (String p : parts) sb.append(sb.length() == 0 ? "" : " and ").append('(').append(p).append(')');
        return sb.toString();
    }

    /** One QBE entry as SQL: "=v", "!=v", "<v", ">=v"..., "~null~", comma lists (or), plain text as a contains match; REL.ATTR through exists(). */
    private String qbeCondition(String attr, String value) throws MXException, RemoteException {
        int dot = attr.lastIndexOf('.');
        if (dot > 0) {
            RelationInfo ri = info.getRelationInfo(attr.substring(0, dot));
            MboSetInfo dest = ri == null ? null : dd.getMboSetInfo(ri.getDest());
            if (dest == null) throw new MXApplicationException("system", "norelationship", new Object[]{attr.substring(0, dot), getName()});
            String relSql = ri.getSqlExpr().replaceAll("(?<![\\w:]):([A-Za-z_]\\w*)", info.getEntityName() + ".$1");
            return "exists (select 1 from " + dest.getEntityName() + " where (" + relSql + ") and ("
                    + condition(dest, attr.substring(dot + 1), value) + "))";
        }
        return condition(info, attr, value);
    }

    private static String condition(MboSetInfo si, String attr, String value) throws MXException {
        MboValueInfo vi = si.getMboValueInfo(attr);
        if (vi == null) throw new MXApplicationException("system", "noattribute", new Object[]{attr, si.getObjectName()});
        String col = si.getEntityName() + "." + vi.columnName;
        List<String> ors = new ArrayList<>();
        for (String alt : value.split(",")) {
            String v = alt.trim();
            String op = null;
            for (String o : new String[]{"!=", "<>", ">=", "<=", "=", ">", "<"}) {
                if (v.startsWith(o)) {
                    op = o;
                    v = v.substring(o.length()).trim();
                    break;
                }
            }
            if (v.equalsIgnoreCase("~null~")) {
                ors.add(col + ("!=".equals(op) || "<>".equals(op) ? " is not null" : " is null"));
            } else if (op == null && vi.getTypeAsInt() <= 2 || op == null && vi.getTypeAsInt() == 14 || op == null && vi.getTypeAsInt() == 17) {
                String pattern = v.contains("%") ? v : "%" + v + "%";
                ors.add("upper(" + col + ") like upper(" + SqlFormat.quote(pattern) + ")");
            } else {
                ors.add(col + " " + (op == null ? "=" : op) + " " + SqlFormat.literal(vi, MboValue.convert(vi, v)));
            }
        }
        return ors.size() == 1 ? ors.get(0) : "(" + String.join(" or ", ors) + ")";
    }

    public void setFlag(long flag, boolean state) throws RemoteException { flags = state ? flags | flag : flags & ~flag; }
    public void setLogLargFetchResultDisabled(boolean b) throws RemoteException { largeFetchLogDisabled = b; }

    // ------------------------------------------------------------------ reading

    /** Runs the query once; rows become records as they are reached. */
    private void ensureFetched() throws MXException, RemoteException {
        if (fetched) return;
        fetched = true;
        readWith = getRelationship();
        rows = info.isPersistent() ? query(null) : new ArrayList<Map<String, Object>>();
        nextRow = 0;
        afterFetch();
    }

    /** Whether the set was read with its relationship's where bound otherwise than the owner's current values bind it. */
    boolean boundAnew() throws RemoteException {
        return fetched && readWith != null && !readWith.equals(getRelationship());
    }

    /** Hook after the query (non-persistent sets build their records here). */
    void afterFetch() throws MXException, RemoteException {
    }

    private List<Map<String, Object>> query(Long id) throws MXException, RemoteException {
        String idCol = info.hasColumn(info.getUniqueIDName()) ? info.getMboValueInfo(info.getUniqueIDName()).columnName : null;
        StringBuilder sql = new StringBuilder("select * from ").append(info.getEntityName());
        String w = getCompleteWhere();
        if (!w.isEmpty()) sql.append(" where ").append(w);
        if (id != null) sql.append(w.isEmpty() ? " where " : " and ").append(idCol).append(" = ?");
        if (!orderBy.trim().isEmpty()) sql.append(" order by ").append(orderBy);
        else if (idCol != null) sql.append(" order by ").append(idCol);
        Set<Object> have = new HashSet<>();
        for (Mbo m : mbos()) if (!m.toBeAdded()) have.add(m.getUniqueIDValue());
        SaveTransaction t = txn();
        Connection c = null;
        boolean own = !t.isActive();
        try {
            c = own ? dd.borrow() : t.connection();
            List<Map<String, Object>> result = new ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement(sql.toString())) {
                if (id != null) ps.setLong(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    ResultSetMetaData md = rs.getMetaData();
                    while (rs.next()) {
                        Map<String, Object> row = new HashMap<>();
                        for (int i = 1; i <= md.getColumnCount(); i++) row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                        if (idCol == null || !have.contains(MboValue.toLong(row.get(idCol.toLowerCase())))) result.add(row);
                    }
                }
            }
            if (SQL_LOG.isDebugEnabled()) SQL_LOG.debug(sql + " -> " + result.size() + " rows");
            if (result.size() > LARGE_FETCH && !largeFetchLogDisabled) SQL_LOG.warn("Large fetch of " + result.size() + " rows: " + sql);
            return result;
        } catch (SQLException e) {
            throw new MXApplicationException("system", "sql", new Object[]{e.getMessage() + " [" + sql + "]"}, e);
        } finally {
            if (own && c != null) dd.release(c);
        }
    }

    @SuppressWarnings("unchecked")
    private void materialize(int i) throws MXException, RemoteException {
        while (mboVec.size() <= i && nextRow < rows.size()) {
            Map<String, Object> row = rows.get(nextRow);
            rows.set(nextRow++, null);
            Mbo m = getMboInstance(this);
            int at = mboVec.size();
            m.initialize(row, false);
            // building it may read the set and build the rows after it: this one keeps its place before them
            mboVec.add(at, m);
        }
    }

    public MboRemote getMbo(int i) throws MXException, RemoteException {
        ensureFetched();
        if (i < 0) return null;
        materialize(i);
        return i < mboVec.size() ? (MboRemote) mboVec.get(i) : null;
    }

    /**
     * A record of this set's object that is not in the set and holds no values (not built further): the owner
     * of the empty relationship sets that the UI shows while the set has no current record.
     */
    public MboRemote getZombie() throws MXException, RemoteException {
        if (zombie == null) zombie = getMboInstance(this);
        return zombie;
    }

    public MboRemote getMbo() throws RemoteException {
        return position >= 0 && position < mboVec.size() ? (MboRemote) mboVec.get(position) : null;
    }

    public MboRemote moveFirst() throws MXException, RemoteException { return moveTo(0); }
    public MboRemote moveNext() throws MXException, RemoteException { return moveTo(position + 1); }

    public MboRemote moveTo(int i) throws MXException, RemoteException {
        MboRemote m = getMbo(i);
        position = m == null ? Math.max(i, -1) : i;
        return m;
    }

    public int getCurrentPosition() throws RemoteException { return position; }

    public int count() throws MXException, RemoteException {
        ensureFetched();
        return mboVec.size() + rows.size() - nextRow;
    }

    public boolean isEmpty() throws MXException, RemoteException { return getMbo(0) == null; }

    /** The record with that unique id: looked up in the set, else read alone by its id under the set's where clause (any id when it has none) and added to the set. */
    @SuppressWarnings("unchecked")
    public MboRemote getMboForUniqueId(long id) throws MXException, RemoteException {
        if (!fetched && info.isPersistent()) {
            fetched = true;
            rows = query(id);
            nextRow = 0;
        }
        ensureFetched();
        for (Mbo m : mbos()) if (m.getUniqueIDValue() == id) return m;
        while (nextRow < rows.size()) {
            materialize(mboVec.size());
            Mbo m = (Mbo) mboVec.get(mboVec.size() - 1);
            if (m.getUniqueIDValue() == id) return m;
        }
        if (!info.isPersistent()) return null;
        rows = query(id);
        nextRow = 0;
        materialize(mboVec.size());
        return rows.isEmpty() ? null : (MboRemote) mboVec.get(mboVec.size() - 1);
    }

    public double max(String attr) throws MXException, RemoteException {
        ensureFetched();
        materialize(Integer.MAX_VALUE - 1);
        double max = 0;
        boolean any = false;
        for (Mbo m : mbos()) {
            if (m.toBeDeleted() || m.isNull(attr)) continue;
            max = any ? Math.max(max, m.getDouble(attr)) : m.getDouble(attr);
            any = true;
        }
        return max;
    }

    public Vector getSelection() throws MXException, RemoteException {
        Vector<MboRemote> sel = new Vector<>();
        for (Mbo m : mbos()) if (m.isSelected()) sel.add(m);
        return sel;
    }

    public void selectAll() throws MXException, RemoteException {
        ensureFetched();
        materialize(Integer.MAX_VALUE - 1);
        for (Mbo m : mbos()) m.select();
    }

    // ------------------------------------------------------------------ changing

    public MboRemote add() throws MXException, RemoteException { return add(0L); }
    public MboRemote add(long access) throws MXException, RemoteException { return addAtIndex(access, 0); }

    /**
     * A new record at the index: canAdd() (unless NOACCESSCHECK), fields set up and init(), then add().
     * A failing add() takes the record out again.
     */
    @SuppressWarnings("unchecked")
    public MboRemote addAtIndex(long access, int index) throws MXException, RemoteException {
        if ((access & MboConstants.NOACCESSCHECK) == 0) canAdd();
        if (fetched) materialize(index - 1);
        Mbo m = getMboInstance(this);
        m.initialize(null, true);
        int at = Math.max(0, Math.min(index, mboVec.size()));
        mboVec.add(at, m);
        position = at;
        try {
            m.add();
        } catch (MXException | RemoteException | RuntimeException e) {
            mboVec.remove(m);
            position = -1;
            throw e;
        }
        return m;
    }

    public void deleteAll() throws MXException, RemoteException { deleteAll(0L); }

    public void deleteAll(long access) throws MXException, RemoteException {
        ensureFetched();
        materialize(Integer.MAX_VALUE - 1);
        for (Mbo m : mbos()) if (!m.toBeDeleted()) m.delete(access);
    }

    public void undeleteAll() throws MXException, RemoteException {
        for (Mbo m : mbos()) if (m.toBeDeleted()) m.undelete();
    }

    /** Deletes every record and takes them out of the set; the deletes are still written by the next save. */
    public void deleteAndRemoveAll(long access) throws MXException, RemoteException {
        deleteAll(access);
        for (Mbo m : mbos()) if (!m.toBeAdded()) removedDeleted.add(m);
        mboVec.clear();
        position = -1;
    }

    public MboRemote remove(int i) throws MXException, RemoteException {
        if (getMbo(i) == null) return null;
        MboRemote m = (MboRemote) mboVec.remove(i);
        if (position >= i) position--;
        return m;
    }

    public MboRemote remove() throws MXException, RemoteException { return remove(position); }

    public boolean remove(MboRemote m) throws MXException, RemoteException {
        int i = mboVec.indexOf(m);
        return i >= 0 && remove(i) != null;
    }

    /** Adds a record to this set for each selected record of the source (each record when none is selected), copying src[i] into dst[i]. */
    public void copy(MboSetRemote source, String[] src, String[] dst) throws MXException, RemoteException {
        List<MboRemote> from = new ArrayList<>();
        for (int i = 0; source.getMbo(i) != null; i++) if (!source.getMbo(i).toBeDeleted()) from.add(source.getMbo(i));
        List<MboRemote> selected = new ArrayList<>();
        for (MboRemote m : from) if (m.isSelected()) selected.add(m);
        for (MboRemote s : selected.isEmpty() ? from : selected) {
            MboRemote n = add();
            for (int i = 0; i < src.length && i < dst.length; i++) {
                if (s.isNull(src[i])) n.setValueNull(dst[i]);
                else n.setValue(dst[i], s.getString(src[i]));
            }
        }
    }

    // ------------------------------------------------------------------ saving and releasing

    /** True when a record of a persistent object, or of a relationship set below, has changes to write. */
    public boolean toBeSaved() throws MXException, RemoteException {
        if (!removedDeleted.isEmpty()) return true;
        for (Mbo m : mbos()) {
            if (m.toBeSaved() && info.isPersistent()) return true;
            for (MboSet rs : m.relatedSets().values()) if (rs.toBeSaved()) return true;
        }
        return false;
    }

    public void save() throws MXException, RemoteException { save(0L); }

    /** Saves the set tree in one transaction (inside a running save of the same tree the rows are written at once); a set with nothing to save starts none. */
    public void save(long access) throws MXException, RemoteException {
        SaveTransaction t = txn();
        if (t.isActive()) saveMbos();
        else if (toBeSaved()) t.run(this);
    }

    /** The sets of this tree reached so far: this one and the relationship sets of its records, depth first. */
    void collect(List<MboSet> out) {
        out.add(this);
        for (Mbo m : mbos()) for (MboSet rs : m.relatedSets().values()) rs.collect(out);
    }

    /** After a commit: a deleted record leaves the set. */
    void forget(Mbo m) {
        mboVec.remove(m);
        removedDeleted.remove(m);
    }

    /** Discards the records; the next access reads the rows again with the current where clause. */
    public void reset() throws MXException, RemoteException {
        clear();
        fetched = false;
    }

    /** Empties the set without reading again: records added after it are the set's only ones. */
    public void clear() throws MXException, RemoteException {
        mboVec.clear();
        removedDeleted.clear();
        rows = Collections.emptyList();
        nextRow = 0;
        fetched = true;
        position = -1;
    }

    public void cleanup() throws MXException, RemoteException { reset(); }

    /** Ends the reading (the rows are read at once here): the records fetched or added stay usable and are saved with their owner. */
    public void close() throws MXException, RemoteException {
    }
}
