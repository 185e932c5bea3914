/* Stand-in for the host's set of WFACTION records (the class registered for WFACTION): builds WFAction. */
package psdi.workflow;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class WFActionSet extends MboSet implements WFActionSetRemote {
    public WFActionSet(MboServerInterface ms) throws RemoteException {
        super(ms);
    }

    @Override
    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
        return new WFAction(ms);
    }

    /** The first action of the set whose ISPOSITIVE is the given one; null when there is none. */
    public WFActionRemote getAction(boolean positive) throws MXException, RemoteException {
        for (int i = 0; ; i++) {
            MboRemote a = getMbo(i);
            if (a == null) return null;
            if (a.getBoolean("ISPOSITIVE") == positive) return (WFActionRemote) a;
        }
    }
}
