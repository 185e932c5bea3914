/*
 * Stand-in for the host's psdi.webclient.system.runtime.WebClientRuntime: sends an event by name. The
 * event goes to the public no-argument int method of that name on the bean of the control it targets,
 * else on the app bean, and returns its result. With no such method: dialogok and dialogclose close the
 * dialog, dialogcancel calls the dialog bean's cancelDialog(), an event named after a dialog of the
 * app opens that dialog, and any other goes to the public no-argument method of that name on the target
 * bean's set, at the bean's current row (1 when it returns nothing); else it is not handled (0). Not
 * rebuilt: the host's render cycle (no renderer, no JSP).
 */
package psdi.webclient.system.runtime;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;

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
            Integer rc = invoke(target, e.getType());
            if (rc == null && target != app.getAppBean()) rc = invoke(app.getAppBean(), e.getType());
            if (rc != null) return rc;
            switch (e.getType()) {
                case "dialogok":
                case "dialogclose":
                    wcs.closeDialog(e.getTargetId());
                    return 1;
                case "dialogcancel":
                    return target.cancelDialog();
                default:
                    ControlInstance c = app.getControl(e.getType());
                    if (c == null || !"dialog".equals(c.getProperty("type"))) {
                        // the bean's current row is the set's current record when the set acts
                        rc = target.getMbo() == null ? null : invoke(target.getMboSet(), e.getType());
                        return rc == null ? 0 : rc;
                    }
                    wcs.loadDialog(c.getId());
                    return 1;
            }
        } finally {
            wcs.setCurrentEvent(outer);
        }
    }

    /** Calls the bean's public int method of that name; null when it has none. */
    private static Integer invoke(DataBean bean, String name) throws MXException, RemoteException {
        Method m;
        try {
            m = bean.getClass().getMethod(name);
        } catch (NoSuchMethodException e) {
            return null;
        }
        if (m.getReturnType() != int.class || m.getDeclaringClass() == Object.class) return null;
        return call(m, bean);
    }

    /** Calls the set's public int or void method of that name (void gives 1); null when it has none. */
    private static Integer invoke(MboSetRemote set, String name) throws MXException, RemoteException {
        Method m;
        try {
            m = set.getClass().getMethod(name);
        } catch (NoSuchMethodException e) {
            return null;
        }
        if (m.getReturnType() != int.class && m.getReturnType() != void.class || m.getDeclaringClass() == Object.class) return null;
        Integer rc = call(m, set);
        return rc == null ? 1 : rc;
    }

    private static Integer call(Method m, Object on) throws MXException, RemoteException {
        try {
            return (Integer) m.invoke(on);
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
