/* Stand-in for the host's set of MAXUSER records (the class registered for MAXUSER in maxobject): builds MaxUser. */
package psdi.app.signature;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class MaxUserSet extends MboSet {
    public MaxUserSet(MboServerInterface ms) throws RemoteException {
        super(ms);
    }

    @Override
    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
        return new MaxUser(ms);
    }
}
