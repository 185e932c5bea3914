/* Stand-in for the host's psdi.util.MXException: an error named by a message group and key, whose text comes from maxmessages. */
package psdi.util;

import psdi.server.MXServer;

public class MXException extends Exception {
    private final String group;
    private final String key;
    private final Object[] params;

    public MXException() { this(null, null, null, null); }
    public MXException(String group, String key) { this(group, key, null, null); }
    public MXException(String group, String key, Object[] params) { this(group, key, params, null); }
    public MXException(String group, String key, Throwable t) { this(group, key, null, t); }
    public MXException(String group, String key, Object[] params, Throwable t) {
        super(group + "#" + key, t);
        this.group = group;
        this.key = key;
        this.params = params;
    }

    public String getErrorGroup() { return group; }
    public String getErrorKey() { return key; }
    public Object[] getParameters() { return params; }

    /** The text of the group and key from the message table with the parameters filled in; the key itself when no text is held. */
    @Override
    public String getMessage() {
        if (group == null) return super.getMessage();
        String text = MXServer.messageText(group, key, params);
        return text != null ? text : group + "#" + key + (params == null ? "" : " " + java.util.Arrays.toString(params));
    }
}
