/* Stand-in for the host's psdi.server.MaxVarServiceRemote: reads the host's variables (maxvars). */
package psdi.server;

import java.rmi.RemoteException;

import psdi.util.MXException;

public interface MaxVarServiceRemote extends AppServiceRemote {
    String getString(String var, String site) throws MXException, RemoteException;
}
