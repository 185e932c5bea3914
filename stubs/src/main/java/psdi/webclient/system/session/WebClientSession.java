/*
 * Stand-in for the host's psdi.webclient.system.session.WebClientSession: one user's UI session. It holds
 * the current app, the HTTP request being served, the current and queued events, the open dialogs (with the
 * control whose event opened each), and
 * what the user is shown: message boxes, warnings, URLs to open and a yes/no/cancel question with the
 * answers given. The UI front drives it: openApp, perform (any action on beans, e.g. set a value or pick
 * a row), fireEvent, answer; it then reads getMessages, getWarnings, getQuestion, getDialogs,
 * getOpenedURLs and the beans' values. After an action the queued events run and the beans of newly
 * opened dialogs are built. Not rebuilt: rendering (no renderer, no JSP), the host's request cycle,
 * session time-outs and the host's multi-app navigation.
 */
package psdi.webclient.system.session;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.util.MXSession;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;
import psdi.webclient.system.beans.AppBean;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.runtime.WebClientRuntime;

public class WebClientSession {
    private static final MXLogger LOG = MXLoggerFactory.getLogger("maximo.webclient");
    private static final ThreadLocal<WebClientSession> CURRENT = new ThreadLocal<>();

    /** Something the user does in the session; returns the event's result. */
    public interface Action {
        int run() throws MXException, RemoteException;
    }

    private final UserInfo userInfo;
    private final MXSession mxSession;
    private HttpServletRequest request;
    private WebClientApp currentApp;
    private WebClientEvent currentEvent;
    private final List<String> dialogs = new ArrayList<>();
    private final List<WebClientEvent> queued = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private final List<String> warnings = new ArrayList<>();
    private final List<String> openedURLs = new ArrayList<>();
    private final Map<String, Integer> answers = new HashMap<>();
    private final Map<String, String> openers = new HashMap<>();
    private MXApplicationYesNoCancelException question;
    private Action questioned;

    /** A session of a user at the UI, who can be asked questions. */
    public WebClientSession(UserInfo ui) {
        userInfo = ui;
        ui.setInteractive(true);
        mxSession = new MXSession(ui);
    }

    /** The session whose action this thread is running, if any. */
    public static WebClientSession current() {
        return CURRENT.get();
    }

    public UserInfo getUserInfo() throws MXException, RemoteException {
        return userInfo;
    }

    public MXSession getMXSession() {
        return mxSession;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    /** The HTTP request now served (the UI front sets it for each request). */
    public void setRequest(HttpServletRequest req) {
        request = req;
    }

    public String getContextPath() {
        return request == null ? "" : request.getContextPath();
    }

    /** scheme://host:port/context of the request, else the server's own URL. */
    public String getMaximoRequestContextURL() {
        if (request != null) {
            StringBuffer url = request.getRequestURL();
            return url.substring(0, url.length() - request.getRequestURI().length()) + request.getContextPath();
        }
        try {
            return MXServer.getMXServer().getURL();
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    public WebClientApp getCurrentApp() {
        return currentApp;
    }

    public String getCurrentAppId() {
        return currentApp == null ? null : currentApp.getId();
    }

    public DataBean getDataBean(String id) {
        return currentApp == null ? null : currentApp.getDataBean(id);
    }

    public WebClientEvent getCurrentEvent() {
        return currentEvent;
    }

    public void setCurrentEvent(WebClientEvent e) {
        currentEvent = e;
    }

    /** Runs the event after the one being handled. */
    public void queueEvent(WebClientEvent e) {
        queued.add(e);
    }

    /** The ids of the open dialogs, the topmost last. */
    public List<String> getDialogs() {
        return dialogs;
    }

    /** Opens a dialog; the control that the event being handled targets is the one that opened it. */
    public void loadDialog(String id) {
        if (currentApp == null || currentApp.getControl(id) == null) {
            LOG.warn("No dialog " + id + " in app " + getCurrentAppId());
        } else if (!dialogs.contains(id)) {
            dialogs.add(id);
            openers.put(id, currentEvent == null ? null : currentEvent.getTargetId());
        }
    }

    /** The id of the control whose event opened the dialog; null for the app. */
    public String getDialogOpener(String id) {
        return openers.get(id);
    }

    /** Closes the dialog with this id when it is open, else the topmost one, with every dialog above it. */
    public void closeDialog(String id) {
        int i = dialogs.lastIndexOf(id);
        if (i < 0) i = dialogs.size() - 1;
        while (i >= 0 && dialogs.size() > i) currentApp.drop(dialogs.remove(dialogs.size() - 1));
    }

    public void showMessageBox(WebClientEvent e, String group, String key, Object[] params) {
        showMessageBox(group, key, params);
    }

    public void showMessageBox(String group, String key, Object[] params) {
        messages.add(new MXApplicationException(group, key, params).getMessage());
    }

    /** Shows the error; a yes/no/cancel question (caught and shown by a bean) is asked as if it were thrown. */
    public void showMessageBox(MXException e) {
        if (e instanceof MXApplicationYesNoCancelException) question = (MXApplicationYesNoCancelException) e;
        else messages.add(e.getMessage());
    }

    public void showMessageBox(WebClientEvent e, String title, String msg, int style) {
        messages.add(title == null ? msg : title + ": " + msg);
    }

    public void addWarning(MXException e) {
        warnings.add(e.getMessage());
    }

    public String getMessage(String group, String key) {
        try {
            return MXServer.getMXServer().getMaxMessageCache().getMessage(group, key).getMessage();
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The answer given to the question with this id while the action that asked it runs again, else NULL. */
    public int getUserInput(String id) {
        Integer a = answers.get(id);
        return a == null ? MXApplicationYesNoCancelException.NULL : a;
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<String> getWarnings() {
        return warnings;
    }

    public List<String> getOpenedURLs() {
        return openedURLs;
    }

    /** The question the last action asked and that waits for an answer; null when none does. */
    public MXApplicationYesNoCancelException getQuestion() {
        return question;
    }

    /** Opens an app, on the record with this unique id when one is given. */
    public int openApp(WebClientApp app, Long uniqueId) {
        return perform(() -> {
            if (currentApp != null) currentApp.drop(currentApp.getId());
            dialogs.clear();
            queued.clear();
            currentApp = app;
            app.open(this);
            AppBean appBean = app.getAppBean();
            MboSetRemote set = appBean.getMboSet();
            if (uniqueId != null && set != null) {
                appBean.setAppWhere(set.getMboSetInfo().getUniqueIDName() + " = " + uniqueId);
                appBean.reset();
            }
            return 1;
        });
    }

    /** Fires an event by name at a control of the current app. */
    public int fireEvent(String type, String targetId, Object value) {
        return perform(() -> WebClientRuntime.sendEvent(new WebClientEvent(type, targetId, value, this)));
    }

    /** Answers the open question (YES, NO or CANCEL) and runs again the action that asked it. */
    public int answer(int answer) {
        if (question == null) return -1;
        answers.put(question.getId(), answer);
        return perform(questioned);
    }

    /**
     * Runs a user action, then the queued events, then builds the beans of dialogs it opened. An error is
     * shown as a message box and a question is kept for answer(); either gives -1, else the action's result.
     * The answers given are forgotten once an action ends without a question.
     */
    public synchronized int perform(Action action) {
        CURRENT.set(this);
        messages.clear();
        warnings.clear();
        openedURLs.clear();
        question = null;
        try {
            Integer rc = step(action);
            while (question == null && !queued.isEmpty()) {
                WebClientEvent e = queued.remove(0);
                step(() -> WebClientRuntime.sendEvent(e));
            }
            for (String id : new ArrayList<>(dialogs)) {
                if (currentApp.getDataBean(id) == null) closeDialog(id);
            }
            return rc == null ? -1 : rc;
        } finally {
            if (question == null) {
                answers.clear();
                questioned = null;
            }
            CURRENT.remove();
        }
    }

    private Integer step(Action action) {
        try {
            Integer rc = action.run();
            if (question != null) questioned = action;
            return rc;
        } catch (MXApplicationYesNoCancelException q) {
            question = q;
            questioned = action;
        } catch (MXException e) {
            showMessageBox(e);
        } catch (RemoteException | RuntimeException e) {
            showError(e);
        }
        return null;
    }

    /** Shows an error that is not an MXException (logged with its trace). */
    void showError(Exception e) {
        LOG.error("UI action failed", e);
        messages.add(String.valueOf(e));
    }
}
