/*
 * Stand-in for the host's psdi.app.system.CrontaskParamInfo: a cron task's declaration of one parameter
 * (name, default, description message). The stand-in's scheduler uses the default when the instance has
 * no crontaskparam row for the name. Not rebuilt: the host's parameter UI.
 */
package psdi.app.system;

public class CrontaskParamInfo {
    private String name;
    private String defaultValue;
    private String descGroup;
    private String descKey;

    public String getName() { return name; }
    public void setName(String n) { name = n; }
    public String getDefault() { return defaultValue; }
    public void setDefault(String d) { defaultValue = d; }

    /** The description is the message group/key in maxmessages. */
    public void setDescription(String group, String key) {
        descGroup = group;
        descKey = key;
    }

    @Override
    public String toString() {
        return name + "=" + defaultValue + " (" + descGroup + "#" + descKey + ")";
    }
}
