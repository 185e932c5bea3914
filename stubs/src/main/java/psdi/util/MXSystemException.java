/* Stand-in for the host's psdi.util.MXSystemException. */
package psdi.util;

public class MXSystemException extends MXException {
    public MXSystemException(String group, String key) { super(group, key); }
    public MXSystemException(String group, String key, Object[] params) { super(group, key, params); }
    public MXSystemException(String group, String key, Throwable t) { super(group, key, t); }
    public MXSystemException(String group, String key, Object[] params, Throwable t) { super(group, key, params, t); }
}
