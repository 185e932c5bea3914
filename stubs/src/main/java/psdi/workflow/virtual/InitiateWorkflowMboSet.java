/*
 * Stand-in for the host's INITIATEWORKFLOW non-persistent set: setControlee names the record (else the
 * set's owner is used), setup() gives the one row whose PROCESSNAME the caller sets, execute() starts that
 * process for the record (WFInstance.startProcess), the first task going to the user's person. Not
 * rebuilt: the host's choice of process by application, the workflow dialogs.
 */
package psdi.workflow.virtual;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.NonPersistentMbo;
import psdi.mbo.NonPersistentMboSet;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.workflow.WFInstance;

public class InitiateWorkflowMboSet extends NonPersistentMboSet implements InitiateWorkflowMboSetRemote {
    private MboRemote controlee;

    public InitiateWorkflowMboSet(MboServerInterface ms) throws RemoteException {
        super(ms);
    }

    @Override
    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
        return new NonPersistentMbo(ms);
    }

    public void setControlee(MboRemote m) throws MXException, RemoteException {
        controlee = m;
    }

    /** The set's one row, added on first use. */
    @Override
    public MboRemote setup() throws MXException, RemoteException {
        MboRemote row = getMbo(0);
        return row != null ? row : super.setup();
    }

    @Override
    public void execute() throws MXException, RemoteException {
        MboRemote row = getMbo(0);
        MboRemote target = controlee != null ? controlee : getOwner();
        if (target == null || row == null || row.isNull("PROCESSNAME")) {
            throw new MXApplicationException("workflow", "noProcessToStart");
        }
        WFInstance.startProcess(row.getString("PROCESSNAME"), target.getName(), target.getUniqueIDValue(), getUserInfo());
    }
}
