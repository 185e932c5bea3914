/* Stand-in for the host's psdi.mbo.custapp.CustomMboSet: the generic set the framework builds for an object without a set class of its own. */
package psdi.mbo.custapp;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class CustomMboSet extends MboSet {
    public CustomMboSet(MboServerInterface ms) throws RemoteException {
        super(ms);
    }

    @Override
    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
        return new CustomMbo(ms);
    }
}
