/*
 * Stand-in for the host's psdi.webclient.system.controller.ControlInstance: one control of an app's
 * presentation (the app itself, a table, a section, a dialog, a button, an upload field) with its id, the id
 * of the control it sits in, and its properties (e.g. beanclass, relationship, mboname, type, maxfilesize).
 * Not rebuilt: the host's presentation XML (no renderer, no JSP); the UI front builds these from the
 * add-on's own plain presentation definitions.
 */
package psdi.webclient.system.controller;

import java.util.HashMap;
import java.util.Map;

public class ControlInstance {
    private final String id;
    private final String parentId;
    private final Map<String, String> properties;

    public ControlInstance(String id, String parentId, Map<String, String> properties) {
        this.id = id;
        this.parentId = parentId;
        this.properties = new HashMap<>(properties);
    }

    public String getId() {
        return id;
    }

    /** The id of the control this one sits in; null at the top of the app. */
    public String getParentId() {
        return parentId;
    }

    public String getProperty(String name) {
        return properties.get(name);
    }
}
