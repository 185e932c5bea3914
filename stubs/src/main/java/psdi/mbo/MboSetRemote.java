/* Stand-in for the host's psdi.mbo.MboSetRemote: a set of records of one business object. */
package psdi.mbo;

import java.rmi.RemoteException;

import psdi.util.MXException;

public interface MboSetRemote {
    MboRemote getMbo(int index) throws MXException, RemoteException;
    int count() throws MXException, RemoteException;
    void remove(int index) throws MXException, RemoteException;
    MboRemote getOwner() throws MXException, RemoteException;
    boolean hasQbe() throws MXException, RemoteException;
    String getUserWhere() throws MXException, RemoteException;
    String getRelationship() throws MXException, RemoteException;
    String getUserAndQbeWhere() throws MXException, RemoteException;
    String getRelationName() throws MXException, RemoteException;
    String getName() throws RemoteException;
}
