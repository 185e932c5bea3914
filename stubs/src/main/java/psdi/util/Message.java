/* Stand-in for the host's psdi.util.Message: one text of the message table (maxmessages), with {0}.. placeholders. */
package psdi.util;

import java.text.MessageFormat;

public class Message {
    private final String group;
    private final String key;
    private final String text;

    public Message(String group, String key, String text) {
        this.group = group;
        this.key = key;
        this.text = text;
    }

    public String getMessage() { return getMessage(null); }

    /** The text with {0}.. filled from params; the group#key when the table holds no text. */
    public String getMessage(Object[] params) {
        if (text == null) return group + "#" + key;
        if (params == null || params.length == 0) return text;
        try {
            return new MessageFormat(text.replace("'", "''")).format(params);
        } catch (IllegalArgumentException e) {
            String t = text;
            for (int i = 0; i < params.length; i++) t = t.replace("{" + i + "}", String.valueOf(params[i]));
            return t;
        }
    }

    @Override
    public String toString() { return getMessage(); }
}
