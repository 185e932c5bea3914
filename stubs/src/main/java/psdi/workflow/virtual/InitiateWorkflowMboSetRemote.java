/* Stand-in for the host's psdi.workflow.virtual.InitiateWorkflowMboSetRemote: the dialog set that starts a workflow. */
package psdi.workflow.virtual;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

public interface InitiateWorkflowMboSetRemote extends MboSetRemote {
    void setControlee(MboRemote m) throws MXException, RemoteException;

    MboRemote setup() throws MXException, RemoteException;

    void execute() throws MXException, RemoteException;
}
