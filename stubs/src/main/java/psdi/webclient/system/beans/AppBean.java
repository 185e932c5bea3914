/*
 * Stand-in for the host's psdi.webclient.system.beans.AppBean: the bean of an app, over the app's main
 * object set (its current row is the record shown), with the app-level actions SAVE (after which the record
 * is read again) and INSERT, the results list bean, tabs, save questions and save access. Not rebuilt: rendering (no renderer, no JSP), the host's tab and
 * page layout, and opening a URL in a browser (openURL records the URL in the session for the UI front).
 */
package psdi.webclient.system.beans;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import psdi.mbo.MboRemote;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.webclient.system.session.WebClientSession;

public class AppBean extends DataBean {
    protected ResultsBean resultsBean;
    /** True for an app of tables only, without a main object. */
    protected boolean hasTableData;

    private String currentTab;

    @Override
    protected void initialize() throws MXException, RemoteException {
        super.initialize();
        hasTableData = getMboSet() == null;
        if (!hasTableData) {
            resultsBean = new ResultsBean();
            resultsBean.bind(clientSession, this, this, null, creatingEvent);
        }
    }

    public AppBean getAppBean() {
        return this;
    }

    /** The app's main data bean: the app bean itself. */
    public DataBean getDataBean() {
        return this;
    }

    public DataBean getDataBean(String id) {
        return clientSession.getDataBean(id);
    }

    public ResultsBean getResultsBean() {
        return resultsBean;
    }

    /** The topmost open dialog, else the app. */
    public String getCurrentPageId() {
        List<String> dialogs = clientSession.getDialogs();
        return dialogs.isEmpty() ? getId() : dialogs.get(dialogs.size() - 1);
    }

    public String getCurrentTab() {
        return currentTab;
    }

    public void gotoTab(WebClientSession wcs, String tab) throws MXException, RemoteException {
        currentTab = tab;
    }

    public void openURL(String url, boolean b, String target, Object o) throws MXException, RemoteException {
        clientSession.getOpenedURLs().add(url);
    }

    /** Saves, then reads the record again (its init() sees the saved state) and keeps it the current one; the tables below stay on their rows. */
    public int SAVE() throws MXException, RemoteException {
        save();
        MboRemote m = getMbo();
        if (m == null) return 1;
        long id = m.getUniqueIDValue();
        reset();
        int i = rowOf(getMboSet(), id);
        if (i >= 0) setCurrentRow(i);
        return 1;
    }

    public int INSERT() throws MXException, RemoteException {
        return addrow();
    }

    /** Marks the current record for deletion; a save or reset follows. */
    public void delete() throws MXException, RemoteException {
        getMbo().delete();
    }

    public boolean isNewRow() {
        try {
            MboRemote m = getMbo();
            return m != null && m.toBeAdded();
        } catch (MXException | RemoteException e) {
            return false;
        }
    }

    /** Whether one of the user's groups holds the SAVE option of this app. */
    public boolean hasSaveAccess() throws MXException, RemoteException {
        try (Connection c = MXServer.getMXServer().getDBManager().newConnection();
             PreparedStatement ps = c.prepareStatement("select 1 from applicationauth a join groupuser g"
                     + " on g.groupname = a.groupname where upper(a.app) = upper(?) and a.optionname = 'SAVE'"
                     + " and g.userid = ?")) {
            ps.setString(1, getId());
            ps.setString(2, clientSession.getUserInfo().getUserName());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            throw new MXApplicationException("system", "sql", new Object[]{e.getMessage()}, e);
        }
    }

    /** With unsaved changes asks whether to save: yes goes on (the caller saves), no drops them, cancel stops. */
    public boolean saveYesNoCheck() throws MXException, RemoteException {
        return askSave("saveYesNoCheck()", false);
    }

    /** As saveYesNoCheck, but a yes saves here. */
    public boolean saveYesNoInteractionCheck() throws MXException, RemoteException {
        return askSave("saveYesNoInteractionCheck()", true);
    }

    private boolean askSave(String id, boolean saveOnYes) throws MXException, RemoteException {
        if (!toBeSaved()) return true;
        switch (MXApplicationYesNoCancelException.getUserInput(id, MXServer.getMXServer(), clientSession.getUserInfo())) {
            case MXApplicationYesNoCancelException.NULL:
                throw new MXApplicationYesNoCancelException(id, "system", "savechanges");
            case MXApplicationYesNoCancelException.YES:
                if (saveOnYes) save();
                return true;
            case MXApplicationYesNoCancelException.NO:
                int row = getCurrentRow();
                reset();
                setCurrentRow(row);
                reloadTable();
                return true;
            default:
                return false;
        }
    }
}
