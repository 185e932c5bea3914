/* Stand-in for the host's psdi.mbo.NonPersistentMbo: a record held in memory only (its object is not persistent, so save writes nothing). */
package psdi.mbo;

import java.rmi.RemoteException;

public class NonPersistentMbo extends Mbo implements NonPersistentMboRemote {
    public NonPersistentMbo(MboSet ms) throws RemoteException {
        super(ms);
    }
}
