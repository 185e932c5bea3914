/* Stand-in for the host's psdi.server.AppService: the base of a service that MXServer builds, names and init()s. */
package psdi.server;

import java.rmi.RemoteException;

public class AppService implements AppServiceRemote, Service {
    protected MXServer mxServer;
    private String name;

    public AppService() throws RemoteException {
    }

    public AppService(MXServer mxs) throws RemoteException {
        this.mxServer = mxs;
    }

    public MXServer getMXServer() {
        return mxServer;
    }

    void setup(MXServer mxs, String serviceName) {
        if (mxServer == null) mxServer = mxs;
        name = serviceName;
    }

    public String getName() throws RemoteException {
        return name;
    }

    public void init() {
    }

    public void destroy() {
    }
}
