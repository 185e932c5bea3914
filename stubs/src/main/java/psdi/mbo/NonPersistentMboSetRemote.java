/* Stand-in for the host's psdi.mbo.NonPersistentMboSetRemote: a set of records built in memory, acted on by execute(). */
package psdi.mbo;

import java.rmi.RemoteException;

import psdi.util.MXException;

public interface NonPersistentMboSetRemote extends MboSetRemote {
    void execute() throws MXException, RemoteException;
}
