/* Stand-in for the host's psdi.util.MXAccessException. */
package psdi.util;

public class MXAccessException extends MXException {
    public MXAccessException(String group, String key) { super(group, key); }
    public MXAccessException(String group, String key, Object[] params) { super(group, key, params); }
    public MXAccessException(String group, String key, Throwable t) { super(group, key, t); }
    public MXAccessException(String group, String key, Object[] params, Throwable t) { super(group, key, params, t); }
}
