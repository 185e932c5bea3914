/*
 * Stand-in for the host's psdi.util.MXSession: a client session acting as one user against the server of
 * this JVM (no RMI connection). getSession() is the shared session of the JVM and getNewSession() a new one;
 * both act as the system user. A session answers getMboSet while it is connected. Not rebuilt: connecting
 * to a remote server by host name, user name and password.
 */
package psdi.util;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;

public class MXSession {
    private static MXSession shared;
    private final UserInfo userInfo;
    private volatile boolean connected = true;

    public MXSession(UserInfo ui) {
        this.userInfo = ui;
    }

    public static synchronized MXSession getSession() throws MXException, RemoteException {
        if (shared == null || !shared.isConnected()) shared = getNewSession();
        return shared;
    }

    public static MXSession getNewSession() throws MXException, RemoteException {
        return new MXSession(MXServer.getMXServer().getSystemUserInfo());
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() throws MXException, RemoteException {
        connected = false;
    }

    public MboSetRemote getMboSet(String name) throws MXException, RemoteException {
        if (!connected) throw new MXAccessException("access", "notconnected");
        return MXServer.getMXServer().getMboSet(name, userInfo);
    }
}
