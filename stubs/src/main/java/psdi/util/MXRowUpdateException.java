/* Stand-in for the host's psdi.util.MXRowUpdateException. */
package psdi.util;

public class MXRowUpdateException extends MXException {
    public MXRowUpdateException(String group, String key) { super(group, key); }
    public MXRowUpdateException(String group, String key, Object[] params) { super(group, key, params); }
    public MXRowUpdateException(String group, String key, Throwable t) { super(group, key, t); }
    public MXRowUpdateException(String group, String key, Object[] params, Throwable t) { super(group, key, params, t); }
}
