/* Stand-in for the host's psdi.mbo.custapp.NonPersistentCustomMboSet: the generic set the framework builds for a non-persistent object without a set class of its own (one new record on first use). */
package psdi.mbo.custapp;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.NonPersistentMboSet;

public class NonPersistentCustomMboSet extends NonPersistentMboSet {
    public NonPersistentCustomMboSet(MboServerInterface ms) throws RemoteException {
        super(ms);
    }

    @Override
    protected Mbo getMboInstance(MboSet ms) throws RemoteException {
        return new NonPersistentCustomMbo(ms);
    }
}
