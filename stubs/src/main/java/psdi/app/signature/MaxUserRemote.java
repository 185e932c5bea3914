/* Stand-in for the host's psdi.app.signature.MaxUserRemote: a MAXUSER record. */
package psdi.app.signature;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

public interface MaxUserRemote extends MboRemote {
    String getInternalStatus() throws MXException, RemoteException;

    boolean isActive() throws MXException, RemoteException;
}
