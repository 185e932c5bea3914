/*
 * Stand-in for the host's psdi.workflow.WFAssignment: an assignment (wfassignment row) of a workflow task
 * node to a person (ASSIGNCODE) for one record (OWNERTABLE, OWNERID) in a workflow instance (WFID). See
 * WFInstance for what of the workflow engine the stand-in runs.
 */
package psdi.workflow;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class WFAssignment extends Mbo {
    public WFAssignment(MboSet ms) throws RemoteException {
        super(ms);
    }

    /** The WFNODE record of the assignment's node (its TASK relationship gives the task's settings). */
    public MboRemote getNode() throws MXException, RemoteException {
        return getMboSet("$wfnode", "WFNODE",
                "processname = :processname and processrev = :processrev and nodeid = :nodeid").getMbo(0);
    }

    public WFInstance getWFInstance() throws MXException, RemoteException {
        return new WFInstance(this);
    }
}
