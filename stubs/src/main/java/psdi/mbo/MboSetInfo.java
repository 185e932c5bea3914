/*
 * Stand-in for the host's psdi.mbo.MboSetInfo: the metadata of one object (maxobject row, its attributes,
 * its table's columns and keys, its relationships read from maxrelationship when first asked for).
 */
package psdi.mbo;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MboSetInfo {
    private final MaximoDD dd;
    private final String objectName;
    private final String entityName;
    final String className;
    private final boolean persistent;
    private final String uniqueIdName;
    private final Map<String, MboValueInfo> attrs = new LinkedHashMap<>();
    /** Table columns (lower case) and their java.sql.Types. */
    private final Map<String, Integer> columns;
    final String[] keyAttributes;
    private final Map<String, RelationInfo> relations = new ConcurrentHashMap<>();

    MboSetInfo(MaximoDD dd, String objectName, String entityName, String className, boolean persistent, String uniqueIdName,
               List<MboValueInfo> attributes, Map<String, Integer> columns, String[] keyAttributes) {
        this.dd = dd;
        this.objectName = objectName;
        this.entityName = entityName;
        this.className = className;
        this.persistent = persistent;
        this.uniqueIdName = uniqueIdName;
        for (MboValueInfo vi : attributes) attrs.put(vi.name, vi);
        this.columns = columns;
        this.keyAttributes = keyAttributes;
    }

    public String getName() { return objectName; }
    public String getObjectName() { return objectName; }
    public String getEntityName() { return entityName; }
    public boolean isPersistent() { return persistent; }
    public String getUniqueIDName() { return uniqueIdName; }

    public MboValueInfo getMboValueInfo(String attr) { return attrs.get(attr.toUpperCase()); }
    public MboValueInfo getAttribute(String attr) { return getMboValueInfo(attr); }
    public Enumeration<MboValueInfo> getMboValuesInfo() { return Collections.enumeration(attrs.values()); }

    /** The relationship of this object by name, read from maxrelationship on first use; null when none. */
    public RelationInfo getRelationInfo(String rel) {
        return relations.computeIfAbsent(rel.toUpperCase(), r -> dd.loadRelation(objectName, r));
    }

    Collection<MboValueInfo> attributes() { return attrs.values(); }

    boolean hasColumn(String col) { return columns.containsKey(col.toLowerCase()); }

    /** The attributes that find a stored row: the unique id when the table has it, else the primary key. */
    String[] rowKey() {
        MboValueInfo id = getMboValueInfo(uniqueIdName);
        return id != null && hasColumn(id.columnName) ? new String[]{uniqueIdName} : keyAttributes;
    }

    /** Binds a typed value for the column's SQL type (YORN as 0/1 unless the column is boolean). */
    void bind(PreparedStatement ps, int i, String col, Object v) throws SQLException {
        int t = columns.getOrDefault(col.toLowerCase(), Types.VARCHAR);
        if (v == null) {
            ps.setNull(i, t);
        } else if (v instanceof Boolean) {
            if (t == Types.BIT || t == Types.BOOLEAN) ps.setBoolean(i, (Boolean) v);
            else ps.setInt(i, (Boolean) v ? 1 : 0);
        } else if (v instanceof Date) {
            long ms = ((Date) v).getTime();
            if (t == Types.DATE) ps.setDate(i, new java.sql.Date(ms));
            else if (t == Types.TIME) ps.setTime(i, new Time(ms));
            else ps.setTimestamp(i, new Timestamp(ms));
        } else if (v instanceof byte[]) {
            ps.setBytes(i, (byte[]) v);
        } else if (t == Types.VARCHAR || t == Types.CHAR || t == Types.LONGVARCHAR || t == Types.CLOB) {
            ps.setString(i, v instanceof Double ? BigDecimal.valueOf((Double) v).stripTrailingZeros().toPlainString() : v.toString());
        } else if (v instanceof Double) {
            ps.setBigDecimal(i, BigDecimal.valueOf((Double) v));
        } else if (v instanceof Long) {
            ps.setLong(i, (Long) v);
        } else {
            ps.setObject(i, v, t);
        }
    }
}
