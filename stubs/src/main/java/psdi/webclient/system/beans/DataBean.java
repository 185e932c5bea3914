/*
 * Stand-in for the host's psdi.webclient.system.beans.DataBean: the model side of a UI control (table,
 * section, dialog) bound to an MboSetRemote, with a current row, QBE filters and the actions the UI sends.
 * Its set: the control's "relationship" on the parent bean's current record (an empty set while there is
 * none: the relationship on the parent set's zombie record), else a set of the object
 * named by "mboname" (kept under the parent bean's current record, which is then its owner, else a set
 * of its own), both bound again when that record changes (when it is the same record read again, the
 * bean stays on the record it was on); else the parent bean's set and current row.
 * Not rebuilt: rendering (no renderer, no JSP, no tags); a "table" is the set and current row, and the
 * redraw calls (refreshTable, reloadTable, fire*Event) only keep the current row inside the set (reloadTable
 * reads again a non-persistent set that builds its records in init()); execute(),
 * a dialog's OK, saves the set.
 */
package psdi.webclient.system.beans;

import java.rmi.RemoteException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.NonPersistentMboSet;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSession;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.session.WebClientSession;

public class DataBean {
    protected WebClientSession clientSession;
    protected AppBean app;
    protected WebClientEvent creatingEvent;
    protected DataBean parent;

    private ControlInstance control;
    private MboSetRemote mboSet;
    private MboRemote boundOwner;
    private int currentRow;
    private String appWhere;
    private final Map<String, String> qbe = new LinkedHashMap<>();

    public DataBean() {
    }

    /** Joins the bean to its session, app, parent bean and control (a dialog's own set read afresh), then initializes it (the host's setup). */
    public void bind(WebClientSession wcs, AppBean appBean, DataBean parentBean, ControlInstance ctrl,
                     WebClientEvent creator) throws MXException, RemoteException {
        clientSession = wcs;
        app = appBean;
        parent = parentBean;
        control = ctrl;
        creatingEvent = creator;
        if ("dialog".equals(property("type")) && !sharesParent()) {
            MboSetRemote s = getMboSet(); // a dialog that opens starts from its set read afresh, nothing selected
            if (s != null) s.reset();
        }
        initialize();
        if (appWhere != null || !qbe.isEmpty()) {
            MboSetRemote s = getMboSet();
            if (s != null) s.reset();
        }
    }

    /** Lets the bean go (the dialog closed or the app was left). */
    public void unbind() {
        cleanup();
    }

    protected void initialize() throws MXException, RemoteException {
        getMboSet();
    }

    protected void cleanup() {
        try {
            if (!sharesParent() && mboSet != null && mboSet.getOwner() == null) mboSet.close();
        } catch (MXException | RemoteException e) {
            throw new IllegalStateException(e);
        }
        mboSet = null;
        boundOwner = null;
    }

    private String property(String name) {
        return control == null ? null : control.getProperty(name);
    }

    /** Neither a relationship nor an object of its own: the bean shows its parent's rows. */
    private boolean sharesParent() {
        return parent != null && property("relationship") == null && property("mboname") == null;
    }

    /** The bean that holds the current row this bean shows. */
    private DataBean rows() {
        return sharesParent() ? parent.rows() : this;
    }

    /** The set already bound, without binding one. */
    MboSetRemote boundSet() {
        return sharesParent() ? parent.boundSet() : mboSet;
    }

    protected MboSetRemote getMboSetRemote() throws MXException, RemoteException {
        if (mboSet != null) return mboSet;
        String rel = property("relationship");
        if (rel != null) {
            MboRemote owner = parent == null ? null : parent.getMbo();
            if (owner == null && parent != null && parent.getMboSet() != null) owner = ((MboSet) parent.getMboSet()).getZombie();
            return owner == null ? null : owner.getMboSet(rel);
        }
        String name = property("mboname");
        if (name != null) {
            MboRemote owner = parent == null ? null : parent.getMbo();
            return owner != null ? owner.getMboSet("$" + name, name, "")
                    : MXServer.getMXServer().getMboSet(name, clientSession.getUserInfo());
        }
        return parent == null ? null : parent.getMboSet();
    }

    public MboSetRemote getMboSet() throws MXException, RemoteException {
        if (sharesParent()) return parent.getMboSet();
        MboRemote kept = null;
        if (parent != null) {
            MboRemote owner = parent.getMbo();
            if (owner != boundOwner) {
                // the same record read again (the app's SAVE): the table stays on the record it was on
                if (mboSet != null && owner != null && boundOwner != null && owner.getName().equals(boundOwner.getName())
                        && owner.getUniqueIDValue() == boundOwner.getUniqueIDValue()) kept = mboSet.getMbo(currentRow);
                boundOwner = owner;
                mboSet = null;
                currentRow = 0;
            }
        }
        if (mboSet == null) {
            mboSet = getMboSetRemote();
            if (mboSet != null) {
                if (appWhere != null) mboSet.setWhere(appWhere);
                for (Map.Entry<String, String> e : qbe.entrySet()) mboSet.setQbe(e.getKey(), e.getValue());
            }
        }
        if (kept != null) currentRow = Math.max(0, rowOf(mboSet, kept.getUniqueIDValue()));
        return mboSet;
    }

    /** The row of the set that holds the record with that unique id; -1 when none does. */
    static int rowOf(MboSetRemote s, long id) throws MXException, RemoteException {
        MboRemote m;
        for (int i = 0; s != null && (m = s.getMbo(i)) != null; i++) if (m.getUniqueIDValue() == id) return i;
        return -1;
    }

    public MboRemote getMbo() throws MXException, RemoteException {
        return getMbo(rows().currentRow);
    }

    public MboRemote getMbo(int row) throws MXException, RemoteException {
        MboSetRemote s = getMboSet();
        return s == null ? null : s.getMbo(row);
    }

    public int getCurrentRow() {
        return rows().currentRow;
    }

    /** Makes a row the current one (the user clicked it), of the set bound to the parent's current record. */
    public void setCurrentRow(int row) {
        try {
            getMboSet();
        } catch (MXException | RemoteException e) {
            throw new IllegalStateException(e);
        }
        rows().currentRow = row;
    }

    public String getId() {
        return control == null ? null : control.getId();
    }

    public WebClientEvent getCreator() {
        return creatingEvent;
    }

    public DataBean getParent() {
        return parent;
    }

    public MXSession getMXSession() {
        return clientSession.getMXSession();
    }

    public String getString(String attr) throws MXException, RemoteException {
        MboRemote m = getMbo();
        return m == null ? "" : m.getString(attr);
    }

    public boolean getBoolean(String attr) throws MXException, RemoteException {
        MboRemote m = getMbo();
        return m != null && m.getBoolean(attr);
    }

    public long getUniqueIdValue() throws MXException, RemoteException {
        MboRemote m = getMbo();
        return m == null ? -1L : m.getUniqueIDValue();
    }

    public void setValue(String attr, String v) throws MXException, RemoteException {
        getMbo().setValue(attr, v);
    }

    public Vector getSelection() throws MXException, RemoteException {
        MboSetRemote s = getMboSet();
        return s == null ? new Vector() : s.getSelection();
    }

    public boolean toBeSaved() throws MXException, RemoteException {
        MboSetRemote s = getMboSet();
        return s != null && s.toBeSaved();
    }

    public void save() throws MXException, RemoteException {
        MboSetRemote s = getMboSet();
        if (s == null) return;
        s.save();
        keepRow();
    }

    /** The dialog's OK: saves the bean's set (a non-persistent set runs then). */
    public int execute() throws MXException, RemoteException {
        save();
        return 1;
    }

    /** Fetches the rows again from the database and goes to the first one. */
    public void reset() throws MXException, RemoteException {
        MboSetRemote s = getMboSet();
        if (s != null) s.reset();
        rows().currentRow = 0;
    }

    public void setQbe(String attr, String v) throws MXException, RemoteException {
        qbe.put(attr.toUpperCase(Locale.ROOT), v);
        MboSetRemote s = getMboSet();
        if (s != null) s.setQbe(attr, v);
    }

    public String getQbe(String attr) {
        return qbe.get(attr.toUpperCase(Locale.ROOT));
    }

    public void resetQbe() {
        qbe.clear();
        MboSetRemote s = boundSet();
        if (s == null) return;
        try {
            s.resetQbe();
        } catch (MXException | RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A where clause the app puts on this bean's set, kept when the set is bound again. */
    public void setAppWhere(String w) throws MXException, RemoteException {
        appWhere = w;
        MboSetRemote s = getMboSet();
        if (s != null) s.setWhere(w);
    }

    /** Redraws the table; a non-persistent set that builds its records in init() is read again first. */
    public void reloadTable() throws MXException, RemoteException {
        MboSetRemote s = getMboSet();
        if (s instanceof NonPersistentMboSet && ((NonPersistentMboSet) s).buildsInInit()) s.reset();
        keepRow();
    }

    public void refreshTable() {
        try {
            keepRow();
        } catch (MXException | RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    public void fireDataChangedEvent() {
        refreshTable();
    }

    public void fireStructureChangedEvent() {
        refreshTable();
    }

    /** After rows went away, moves the current row back to the last row there is. */
    private void keepRow() throws MXException, RemoteException {
        MboSetRemote s = getMboSet();
        DataBean r = rows();
        while (s != null && r.currentRow > 0 && s.getMbo(r.currentRow) == null) r.currentRow--;
    }

    /** Adds a row to the set and makes it the current one. */
    public int addrow() throws MXException {
        try {
            MboSetRemote s = getMboSet();
            MboRemote added = s.add();
            int i = 0;
            while (s.getMbo(i) != null && s.getMbo(i) != added) i++;
            rows().currentRow = s.getMbo(i) == added ? i : 0;
        } catch (RemoteException e) {
            throw new MXApplicationException("system", "remoteError", e);
        }
        return 1;
    }

    /** Marks the current row for deletion, or takes the mark back. */
    public int toggledeleterow() throws MXException {
        try {
            MboRemote m = getMbo();
            if (m == null) return 1;
            if (m.toBeDeleted()) m.undelete();
            else m.delete();
        } catch (RemoteException e) {
            throw new MXApplicationException("system", "remoteError", e);
        }
        return 1;
    }

    /** Closes this bean's dialog (or the topmost one). */
    public int cancelDialog() throws MXException, RemoteException {
        clientSession.closeDialog(getId());
        return 1;
    }

    public int clearfilter() throws MXException, RemoteException {
        resetQbe();
        reset();
        return 1;
    }
}
