/* Stand-in for the host's set of MAXPROPVALUE records (the class registered for MAXPROPVALUE): builds MaxPropValue. */
package psdi.app.system;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class MaxPropValueSet extends MboSet {
    public MaxPropValueSet(MboServerInterface ms) throws RemoteException {
        super(ms);
    }

    @Override
    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
        return new MaxPropValue(ms);
    }
}
