/*
 * Stand-in for the host's psdi.mbo.MboValue: one field of a record. It holds the value in its typed form
 * (String, Long, Double, Boolean, Date, byte[]), the value read from the database, the field flags
 * (READONLY, REQUIRED) and the field class from maxattribute.classname, and runs validate() then action()
 * of that class on each change; its list is the field class's, else the values of its domain. Not rebuilt:
 * the host's locale-dependent formats, crypto types, GL masks.
 */
package psdi.mbo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;

import psdi.util.MXAccessException;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;

public class MboValue {
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd", "HH:mm:ss"};

    private final Mbo mbo;
    final MboValueInfo info;
    Object value;
    Object initial;
    boolean modified;
    private long flags;
    MboValueAdapter fieldClass;

    MboValue(Mbo mbo, MboValueInfo info) {
        this.mbo = mbo;
        this.info = info;
    }

    public Mbo getMbo() { return mbo; }
    public String getName() { return info.name; }
    public String getAttributeName() { return info.name; }

    // ------------------------------------------------------------------ reading

    public boolean isNull() throws MXException, RemoteException { return isNullValue(value); }
    public String getString() throws MXException, RemoteException { return format(info, value); }
    public long getLong() throws MXException, RemoteException { return toLong(value); }
    public int getInt() throws MXException, RemoteException { return (int) toLong(value); }
    public double getDouble() throws MXException, RemoteException { return toDouble(value); }
    public boolean getBoolean() throws MXException, RemoteException { return toBoolean(value); }
    public Date getDate() throws MXException, RemoteException { return value instanceof Date ? (Date) value : null; }

    public byte[] getBytes() throws MXException, RemoteException {
        if (value instanceof byte[]) return (byte[]) value;
        if (value == null) return info.isBinary() ? new byte[0] : null;
        return format(info, value).getBytes(StandardCharsets.UTF_8);
    }

    public MaxType getInitialValue() throws MXException, RemoteException { return new MaxType(info, initial); }
    public MaxType getCurrentValue() throws MXException, RemoteException { return new MaxType(info, value); }

    /** True once the value differs from the one read from the database (or the record is new and it was set). */
    public boolean isModified() throws MXException, RemoteException { return modified; }

    // ------------------------------------------------------------------ flags

    public void setFlag(long flag, boolean state) throws MXException, RemoteException { flag(flag, state); }

    public void setReadOnly(boolean b) { flag(MboConstants.READONLY, b); }

    void flag(long flag, boolean state) {
        flags = state ? flags | flag : flags & ~flag;
    }

    boolean isFlagSet(long flag) { return (flags & flag) == flag; }

    // ------------------------------------------------------------------ writing

    public void setValue(String v) throws MXException, RemoteException { set(v, 0L); }
    public void setValue(String v, long access) throws MXException, RemoteException { set(v, access); }
    public void setValue(long v) throws MXException, RemoteException { set(v, 0L); }
    public void setValue(int v) throws MXException, RemoteException { set((long) v, 0L); }
    public void setValue(boolean v, long access) throws MXException, RemoteException { set(v, access); }
    public void setValue(Date v, long access) throws MXException, RemoteException { set(v, access); }
    public void setValueNull() throws MXException, RemoteException { set(null, 0L); }
    public void setValueNull(long access) throws MXException, RemoteException { set(null, access); }

    /**
     * Sets the value: checks access (unless NOACCESSCHECK), converts it to the attribute's type, and when it
     * changes runs the field class's validate() (unless NOVALIDATION; a failure restores the old value),
     * marks the record modified and runs action() (unless NOACTION). When action() asks a yes/no question the
     * old value comes back, so that setting it again once the question is answered runs action() again.
     */
    void set(Object raw, long access) throws MXException, RemoteException {
        if ((access & MboConstants.NOACCESSCHECK) == 0 && !mbo.isInitializing() && (isFlagSet(MboConstants.READONLY) || mbo.isReadOnly())) {
            throw new MXAccessException("access", "readonly", new Object[]{info.name, info.objectName});
        }
        Object v = convert(info, raw);
        if (same(v, value)) return;
        Object previous = value;
        value = v;
        if ((access & MboConstants.NOVALIDATION) == 0 && fieldClass != null) {
            try {
                fieldClass.validate();
            } catch (MXException | RemoteException | RuntimeException e) {
                value = previous;
                throw e;
            }
        }
        boolean wasModified = modified;
        modified = true;
        mbo.valueChanged(this);
        if ((access & MboConstants.NOACTION) == 0 && fieldClass != null) {
            try {
                fieldClass.action();
            } catch (MXApplicationYesNoCancelException q) {
                value = previous;
                modified = wasModified;
                throw q;
            }
        }
    }

    /** Stores a value without checks or field classes (loading, defaults, keys, rowstamps). */
    void setRaw(Object v) throws MXException {
        value = convert(info, v);
    }

    public boolean hasList() throws MXException, RemoteException {
        return fieldClass != null ? fieldClass.hasList() : info.domainId != null;
    }

    /** The field class's list; without a field class, the values of the attribute's synonym or ALN domain. */
    public MboSetRemote getList() throws MXException, RemoteException {
        if (fieldClass != null) return fieldClass.getList();
        if (info.domainId == null) return null;
        String where = "domainid = " + SqlFormat.quote(info.domainId);
        MboSet list = mbo.newSet("SYNONYMDOMAIN", "", where);
        return list.isEmpty() ? mbo.newSet("ALNDOMAIN", "", where) : list;
    }

    // ------------------------------------------------------------------ conversions

    static boolean same(Object a, Object b) {
        if (a instanceof byte[] && b instanceof byte[]) return Arrays.equals((byte[]) a, (byte[]) b);
        if (a instanceof Date && b instanceof Date) return ((Date) a).getTime() == ((Date) b).getTime();
        return Objects.equals(a, b);
    }

    static boolean isNullValue(Object v) {
        return v == null || v instanceof String && ((String) v).isEmpty() || v instanceof byte[] && ((byte[]) v).length == 0;
    }

    static long toLong(Object v) {
        if (v == null) return 0L;
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof Boolean) return (Boolean) v ? 1L : 0L;
        if (v instanceof Date) return ((Date) v).getTime();
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    static double toDouble(Object v) {
        if (v instanceof Number) return ((Number) v).doubleValue();
        return v instanceof String && !((String) v).trim().isEmpty() ? Double.parseDouble(((String) v).trim()) : toLong(v);
    }

    static boolean toBoolean(Object v) {
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).doubleValue() != 0;
        if (v == null) return false;
        String s = v.toString().trim().toUpperCase();
        return s.equals("Y") || s.equals("1") || s.equals("TRUE") || s.equals("YES");
    }

    /** The text form: numbers without grouping, YORN as Y/N, dates as yyyy-MM-dd[ HH:mm:ss], null as "". */
    static String format(MboValueInfo info, Object v) {
        if (v == null) return "";
        if (v instanceof Boolean) return (Boolean) v ? "Y" : "N";
        if (v instanceof Date) {
            String p = "DATE".equals(info.maxType) ? "yyyy-MM-dd" : "TIME".equals(info.maxType) ? "HH:mm:ss" : "yyyy-MM-dd HH:mm:ss";
            return new SimpleDateFormat(p).format((Date) v);
        }
        if (v instanceof Double) {
            BigDecimal d = BigDecimal.valueOf((Double) v);
            return info.scale > 0 ? d.setScale(info.scale, RoundingMode.HALF_UP).toPlainString() : d.stripTrailingZeros().toPlainString();
        }
        if (v instanceof byte[]) return new String((byte[]) v, StandardCharsets.UTF_8);
        return v.toString();
    }

    static Date parseDate(String s) throws MXException {
        for (String p : DATE_PATTERNS) {
            SimpleDateFormat f = new SimpleDateFormat(p);
            f.setLenient(false);
            try {
                return f.parse(s);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        throw new MXApplicationException("system", "invaliddate", new Object[]{s});
    }

    /** Converts a Java or JDBC value to the attribute's typed form; empty text is null. */
    static Object convert(MboValueInfo info, Object v) throws MXException {
        if (v == null || v instanceof String && ((String) v).isEmpty() && !info.isBinary()) return null;
        try {
            if (info.isBoolean()) {
                if (v instanceof String) {
                    String s = ((String) v).trim().toUpperCase();
                    if (!Arrays.asList("Y", "N", "1", "0", "TRUE", "FALSE", "YES", "NO").contains(s)) {
                        throw new MXApplicationException("system", "invalidyorn", new Object[]{info.name, v});
                    }
                }
                return toBoolean(v);
            }
            if (info.isWholeNumber()) return v instanceof Date ? ((Date) v).getTime() : toLong(v);
            if (info.isNumeric()) return toDouble(v);
            if (info.isDate()) {
                if (v instanceof Date) return new Date(((Date) v).getTime());
                if (v instanceof Number) return new Date(((Number) v).longValue());
                return parseDate(v.toString().trim());
            }
            if (info.isBinary()) return v instanceof byte[] ? v : v.toString().getBytes(StandardCharsets.UTF_8);
        } catch (NumberFormatException e) {
            throw new MXApplicationException("system", "notnumeric", new Object[]{info.name, v});
        }
        String s = v instanceof byte[] ? new String((byte[]) v, StandardCharsets.UTF_8) : v instanceof Boolean || v instanceof Date || v instanceof Double ? format(info, v) : v.toString();
        if ("UPPER".equals(info.maxType)) s = s.toUpperCase();
        else if ("LOWER".equals(info.maxType)) s = s.toLowerCase();
        if (info.getTypeAsInt() <= 2 && info.length > 0 && s.length() > info.length) {
            throw new MXApplicationException("system", "maxlength", new Object[]{info.name, info.length});
        }
        return s;
    }
}
