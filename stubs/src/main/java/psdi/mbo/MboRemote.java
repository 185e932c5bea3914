/* Stand-in for the host's psdi.mbo.MboRemote: one record of a business object. */
package psdi.mbo;

import java.rmi.RemoteException;

import psdi.util.MXException;

public interface MboRemote {
    MboSetRemote getMboSet(String name, String objectName, String where) throws MXException, RemoteException;
}
