/*
 * Stand-in for the host's psdi.mbo.MboValueInfo: the metadata of one attribute, read from maxattribute
 * or, for table columns without a maxattribute row, from the JDBC column metadata. Not rebuilt: the
 * host's language tables, search types, autokeys beyond the sequence, ...
 */
package psdi.mbo;

import java.util.Arrays;
import java.util.List;

public class MboValueInfo {
    /** The type names in the order of getTypeAsInt() (0 ALN .. 19 BIGINT). */
    static final List<String> TYPES = Arrays.asList("ALN", "UPPER", "LOWER", "DATE", "DATETIME", "TIME",
            "INTEGER", "SMALLINT", "FLOAT", "DECIMAL", "AMOUNT", "DURATION", "YORN", "GL", "LONGALN",
            "CRYPTO", "CRYPTOX", "CLOB", "BLOB", "BIGINT");

    final String objectName;
    final String name;
    final String columnName;
    final String maxType;
    final int length;
    final int scale;
    final boolean required;
    final boolean persistent;
    final String className;
    final String domainId;
    final String defaultValue;
    final String title;
    final String autoKey;

    MboValueInfo(String objectName, String name, String columnName, String maxType, int length, int scale,
                 boolean required, boolean persistent, String className, String domainId, String defaultValue, String title,
                 String autoKey) {
        this.objectName = objectName;
        this.name = name;
        this.columnName = columnName == null ? name : columnName;
        this.maxType = maxType == null ? "ALN" : maxType.toUpperCase();
        this.length = length;
        this.scale = scale;
        this.required = required;
        this.persistent = persistent;
        this.className = className;
        this.domainId = domainId;
        this.defaultValue = defaultValue;
        this.title = title == null ? name : title;
        this.autoKey = autoKey;
    }

    public String getName() { return name; }
    public String getAttributeName() { return name; }
    public String getObjectName() { return objectName; }
    public String getEntityColumnName() { return columnName; }
    public String getTitle() { return title; }
    public String getMaxType() { return maxType; }
    public int getTypeAsInt() { return TYPES.indexOf(maxType); }
    public int getLength() { return length; }
    public boolean isPersistent() { return persistent; }
    public boolean isRequired() { return required; }
    public String getDomainId() { return domainId; }

    boolean isNumeric() { int t = getTypeAsInt(); return t >= 6 && t <= 11 || t == 19; }
    boolean isWholeNumber() { int t = getTypeAsInt(); return t == 6 || t == 7 || t == 19; }
    boolean isDate() { int t = getTypeAsInt(); return t >= 3 && t <= 5; }
    boolean isBoolean() { return "YORN".equals(maxType); }
    boolean isBinary() { return "BLOB".equals(maxType); }
}
