/* Stand-in for the host's psdi.server.Service: what MXServer builds from maxservice and starts. */
package psdi.server;

import java.rmi.RemoteException;

public interface Service {
    String getName() throws RemoteException;
    void init();
    void destroy();
}
