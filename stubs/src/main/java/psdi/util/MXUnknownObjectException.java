/* Stand-in for the host's psdi.util.MXUnknownObjectException. */
package psdi.util;

public class MXUnknownObjectException extends MXException {
    public MXUnknownObjectException(String group, String key) { super(group, key); }
    public MXUnknownObjectException(String group, String key, Object[] params) { super(group, key, params); }
    public MXUnknownObjectException(String group, String key, Throwable t) { super(group, key, t); }
    public MXUnknownObjectException(String group, String key, Object[] params, Throwable t) { super(group, key, params, t); }
}
