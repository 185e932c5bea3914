/*
 * Stand-in for the host's psdi.webclient.system.runtime.WebClientRuntime: sends an event by name. The
 * event goes to the public no-argument int method of that name on the bean of the control it targets,
 * else on the app bean, and returns its result. With no such method: dialogok hands the dialog's set to the
 * method that its definition names in "selectionmethod" (taking the set, whose selected rows it copies) on
 * the bean that opened the dialog or its current record, else on the beans and records it sits in up to the
 * app (with no row selected nothing is handed on), or without one calls the dialog bean's execute() (which
 * saves its set: a non-persistent set runs then), and closes the dialog; dialogclose closes the dialog,
 * dialogcancel calls the dialog bean's cancelDialog(), and an event named after a dialog of the app opens
 * that dialog; any other goes on, as the host passes it, to the public no-argument method of that name on
 * the target bean's set (moved to the bean's current row), then on its current record (1 when it returns
 * nothing); else it is not handled (0).
 * Not rebuilt: the host's render cycle (no renderer, no JSP).
 */
package psdi.webclient.system.runtime;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.List;

import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.session.WebClientApp;
import psdi.webclient.system.session.WebClientSession;

public class WebClientRuntime {
    public static int sendEvent(WebClientEvent e) throws MXException, RemoteException {
        WebClientSession wcs = e.getWebClientSession();
        WebClientApp app = wcs.getCurrentApp();
        WebClientEvent outer = wcs.getCurrentEvent();
        wcs.setCurrentEvent(e);
        try {
            DataBean target = app.getBeanFor(e.getTargetId());
            Integer rc = invoke(target, e.getType(), true, null);
            if (rc == null && target != app.getAppBean()) rc = invoke(app.getAppBean(), e.getType(), true, null);
            if (rc != null) return rc;
            switch (e.getType()) {
                case "dialogok":
                    ok(wcs, app, e.getTargetId());
                    wcs.closeDialog(e.getTargetId());
                    return 1;
                case "dialogclose":
                    wcs.closeDialog(e.getTargetId());
                    return 1;
                case "dialogcancel":
                    return target.cancelDialog();
                default:
                    ControlInstance c = app.getControl(e.getType());
                    if (c != null && "dialog".equals(c.getProperty("type"))) {
                        wcs.loadDialog(c.getId());
                        return 1;
                    }
                    MboSetRemote set = target.getMboSet();
                    if (set == null) return 0;
                    set.moveTo(target.getCurrentRow());
                    rc = invoke(set, e.getType(), false, null);
                    if (rc == null && target.getMbo() != null) rc = invoke(target.getMbo(), e.getType(), false, null);
                    return rc == null ? 0 : rc;
            }
        } finally {
            wcs.setCurrentEvent(outer);
        }
    }

    /** OK on the dialog the control sits in (else the topmost one): its selection, if any, goes where it names, else execute(). */
    private static void ok(WebClientSession wcs, WebClientApp app, String controlId) throws MXException, RemoteException {
        ControlInstance dialog = app.getControl(controlId);
        while (dialog != null && !"dialog".equals(dialog.getProperty("type"))) dialog = app.getControl(dialog.getParentId());
        List<String> open = wcs.getDialogs();
        if (dialog == null && !open.isEmpty()) dialog = app.getControl(open.get(open.size() - 1));
        DataBean bean = dialog == null ? null : app.getDataBean(dialog.getId());
        if (bean == null) return;
        String method = dialog.getProperty("selectionmethod");
        if (method == null) {
            bean.execute();
            return;
        }
        MboSetRemote selection = bean.getMboSet();
        if (selection == null || selection.getSelection().isEmpty()) return; // nothing checked: nothing to hand on
        for (DataBean b = app.getBeanFor(wcs.getDialogOpener(dialog.getId())); b != null; b = b.getParent()) {
            if (invoke(b, method, false, selection) != null || b.getMbo() != null && invoke(b.getMbo(), method, false, selection) != null) return;
        }
        throw new IllegalStateException("No bean or record under dialog " + dialog.getId() + " has a method " + method);
    }

    /**
     * Calls the object's public method of that name, with no argument or with the set when one is given;
     * its int result, else 1, else null when it has no such method (or, with onlyInt, none returning int).
     */
    private static Integer invoke(Object target, String name, boolean onlyInt, MboSetRemote arg) throws MXException, RemoteException {
        Method m = null;
        for (Method k : target.getClass().getMethods()) {
            if (k.getName().equals(name) && (arg == null ? k.getParameterCount() == 0
                    : k.getParameterCount() == 1 && k.getParameterTypes()[0].isInstance(arg))) m = k;
        }
        if (m == null || m.getDeclaringClass() == Object.class || onlyInt && m.getReturnType() != int.class) return null;
        try {
            Object rc = arg == null ? m.invoke(target) : m.invoke(target, arg);
            return rc instanceof Integer ? (Integer) rc : 1;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            if (t instanceof MXException) throw (MXException) t;
            if (t instanceof RemoteException) throw (RemoteException) t;
            if (t instanceof RuntimeException) throw (RuntimeException) t;
            if (t instanceof Error) throw (Error) t;
            throw new IllegalStateException(t);
        }
    }
}
