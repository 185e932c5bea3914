/* Stand-in for the host's psdi.util.MXApplicationException. */
package psdi.util;

public class MXApplicationException extends MXException {
    public MXApplicationException(String group, String key) { super(group, key); }
    public MXApplicationException(String group, String key, Object[] params) { super(group, key, params); }
    public MXApplicationException(String group, String key, Throwable t) { super(group, key, t); }
    public MXApplicationException(String group, String key, Object[] params, Throwable t) { super(group, key, params, t); }
}
