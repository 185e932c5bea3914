/*
 * Stand-in for the app object of a UI session (the host's type is reached only through
 * WebClientSession.getCurrentApp()): an app's controls and the beans built for them. The app is itself a
 * control (its id, its "beanclass" and its main object as "mboname"). A control has a bean when it names a
 * beanclass, relationship or mboname, or its type is "table" or "dialog"; a bean's parent is the bean of
 * the nearest such control it sits in, else the app bean. Beans are built on first use and initialized
 * then (an error doing so is shown to the user); the beans of a dialog exist while the dialog is open.
 * Not rebuilt: the host's presentation XML and its renderers (no renderer, no JSP); the UI front builds the controls from the add-on's own plain presentation definitions.
 */
package psdi.webclient.system.session;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import psdi.util.MXException;
import psdi.webclient.system.beans.AppBean;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.controller.WebClientEvent;

public class WebClientApp {
    private final String id;
    private final Map<String, ControlInstance> controls = new LinkedHashMap<>();
    private final Map<String, DataBean> beans = new HashMap<>();
    private WebClientSession session;
    private AppBean appBean;

    public WebClientApp(String id, String appBeanClass, String mainObject, Collection<ControlInstance> controls) {
        this.id = id;
        Map<String, String> props = new HashMap<>();
        if (appBeanClass != null) props.put("beanclass", appBeanClass);
        if (mainObject != null) props.put("mboname", mainObject);
        this.controls.put(id, new ControlInstance(id, null, props));
        for (ControlInstance c : controls) this.controls.put(c.getId(), c);
    }

    public String getId() {
        return id;
    }

    public ControlInstance getControl(String controlId) {
        return controls.get(controlId);
    }

    public AppBean getAppBean() {
        return appBean;
    }

    public DataBean getDataBean() {
        return appBean;
    }

    /**
     * The bean of a control, built and initialized on first use; null when the control has no bean or sits
     * in a dialog that is not open. A bean that fails to initialize is shown as an error and not kept.
     */
    public DataBean getDataBean(String controlId) {
        DataBean b = beans.get(controlId);
        ControlInstance c = controls.get(controlId);
        if (b != null || c == null || !hasBean(c)) return b;
        if (isDialog(c) && !session.getDialogs().contains(controlId)) return null;
        DataBean parent = appBean;
        for (ControlInstance p = controls.get(c.getParentId()); p != null; p = controls.get(p.getParentId())) {
            if (hasBean(p)) {
                parent = getDataBean(p.getId());
                if (parent == null) return null;
                break;
            }
        }
        try {
            return build(c, parent);
        } catch (MXException | RemoteException | RuntimeException e) {
            beans.remove(controlId);
            if (e instanceof MXException) session.showMessageBox((MXException) e);
            else session.showError(e);
            return null;
        }
    }

    /** The bean an event fired at a control goes to: that of the control or of the nearest one it sits in. */
    public DataBean getBeanFor(String controlId) {
        for (ControlInstance c = controls.get(controlId); c != null; c = controls.get(c.getParentId())) {
            if (hasBean(c)) {
                DataBean b = getDataBean(c.getId());
                if (b != null) return b;
            }
        }
        return appBean;
    }

    static boolean isDialog(ControlInstance c) {
        return "dialog".equals(c.getProperty("type"));
    }

    private boolean hasBean(ControlInstance c) {
        return c.getId().equals(id) || c.getProperty("beanclass") != null || c.getProperty("relationship") != null
                || c.getProperty("mboname") != null || isDialog(c) || "table".equals(c.getProperty("type"));
    }

    private DataBean build(ControlInstance c, DataBean parent) throws MXException, RemoteException {
        String cls = c.getProperty("beanclass");
        DataBean b;
        if (cls == null) {
            b = c.getId().equals(id) ? new AppBean() : new DataBean();
        } else {
            try {
                b = (DataBean) Class.forName(cls, true, Thread.currentThread().getContextClassLoader())
                        .getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Bean class " + cls + " of control " + c.getId() + " cannot be built", e);
            }
        }
        WebClientEvent creator = session.getCurrentEvent() != null ? session.getCurrentEvent()
                : new WebClientEvent("initialize", c.getId(), null, session);
        beans.put(c.getId(), b);
        b.bind(session, b instanceof AppBean && parent == null ? (AppBean) b : appBean, parent, c, creator);
        return b;
    }

    /** Builds the app bean for a session; the other beans follow on first use. */
    void open(WebClientSession wcs) throws MXException, RemoteException {
        session = wcs;
        appBean = (AppBean) build(controls.get(id), null);
    }

    /** Lets go of the beans of a control and of every control inside it (all of them for the app's id). */
    void drop(String controlId) {
        boolean all = controlId.equals(id);
        for (Iterator<Map.Entry<String, DataBean>> it = beans.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, DataBean> e = it.next();
            for (ControlInstance c = controls.get(e.getKey()); c != null; c = controls.get(c.getParentId())) {
                if (all || c.getId().equals(controlId)) {
                    it.remove();
                    e.getValue().unbind();
                    break;
                }
            }
        }
    }
}
