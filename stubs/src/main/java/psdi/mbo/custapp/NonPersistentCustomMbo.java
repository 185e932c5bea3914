/* Stand-in for the host's psdi.mbo.custapp.NonPersistentCustomMbo: the generic in-memory record of a non-persistent object. */
package psdi.mbo.custapp;

import java.rmi.RemoteException;

import psdi.mbo.MboSet;
import psdi.mbo.NonPersistentMbo;

public class NonPersistentCustomMbo extends NonPersistentMbo {
    public NonPersistentCustomMbo(MboSet ms) throws RemoteException {
        super(ms);
    }
}
