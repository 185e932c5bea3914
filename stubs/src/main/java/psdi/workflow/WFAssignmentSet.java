/* Stand-in for the host's set of WFASSIGNMENT records (the class registered for WFASSIGNMENT): builds WFAssignment. */
package psdi.workflow;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class WFAssignmentSet extends MboSet {
    public WFAssignmentSet(MboServerInterface ms) throws RemoteException {
        super(ms);
    }

    @Override
    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
        return new WFAssignment(ms);
    }
}
