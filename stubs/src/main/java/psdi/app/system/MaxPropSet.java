/* Stand-in for the host's set of MAXPROP records (the class registered for MAXPROP): builds MaxProp. */
package psdi.app.system;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class MaxPropSet extends MboSet {
    public MaxPropSet(MboServerInterface ms) throws RemoteException {
        super(ms);
    }

    @Override
    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
        return new MaxProp(ms);
    }
}
