/* Stand-in for the host's set of workflow actions, as WFInstance.getActions() returns it. */
package psdi.workflow;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

public interface WFActionSetRemote extends MboSetRemote {
    WFActionRemote getAction(boolean positive) throws MXException, RemoteException;
}
