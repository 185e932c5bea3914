/* Stand-in for the host's psdi.mbo.StatefulMboRemote: a record with a STATUS that changes through changeStatus. */
package psdi.mbo;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.util.MXException;

public interface StatefulMboRemote extends MboRemote {
    void changeStatus(String status, Date date, String memo) throws MXException, RemoteException;
    MboSetRemote getValidStatusList() throws MXException, RemoteException;
}
