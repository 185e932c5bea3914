/* Stand-in for the host's WFACTION business object: a route from its OWNERNODEID to its MEMBERNODEID. */
package psdi.workflow;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

public class WFAction extends Mbo implements WFActionRemote {
    public WFAction(MboSet ms) throws RemoteException {
        super(ms);
    }
}
