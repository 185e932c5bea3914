/* Stand-in for the host's psdi.mbo.MboSetRemote: a set of records of one business object (implemented by MboSet). */
package psdi.mbo;

import java.rmi.RemoteException;
import java.util.Vector;

import psdi.security.UserInfo;
import psdi.txn.MXTransaction;
import psdi.util.MXException;

/**
 * Declares the calls that MboSet implements and callers use on a set: reading its name, owner and
 * metadata; building its where clause from relationship, user text and QBE entries; reading
 * records by index or cursor; adding, deleting, removing and copying records in memory; and
 * saving, clearing or resetting the set.
 */
public interface MboSetRemote {
    String getName() throws RemoteException;
    String getApp() throws RemoteException;
    UserInfo getUserInfo() throws RemoteException;
    MboRemote getOwner() throws RemoteException;
    MboSetInfo getMboSetInfo() throws RemoteException;
    MboValueInfo getMboValueInfoStatic(String attr) throws MXException, RemoteException;
    String[] getKeyAttributes() throws RemoteException;
    MXTransaction getMXTransaction() throws RemoteException;
    String getRelationName() throws RemoteException;
    String getRelationship() throws RemoteException;

    void setWhere(String w) throws RemoteException;
    String getWhere() throws RemoteException;
    void setUserWhere(String w) throws MXException, RemoteException;
    String getUserWhere() throws MXException, RemoteException;
    void setOrderBy(String o) throws RemoteException;
    String getOrderBy() throws RemoteException;
    void setQbe(String attr, String v) throws MXException, RemoteException;
    boolean hasQbe() throws MXException, RemoteException;
    void resetQbe() throws MXException, RemoteException;
    String getUserAndQbeWhere() throws MXException, RemoteException;
    String getCompleteWhere() throws MXException, RemoteException;
    void setFlag(long flag, boolean state) throws RemoteException;
    void setLogLargFetchResultDisabled(boolean b) throws RemoteException;

    void reset() throws MXException, RemoteException;
    MboRemote getMbo(int i) throws MXException, RemoteException;
    MboRemote getMbo() throws RemoteException;
    MboRemote moveFirst() throws MXException, RemoteException;
    MboRemote moveNext() throws MXException, RemoteException;
    MboRemote moveTo(int i) throws MXException, RemoteException;
    int getCurrentPosition() throws RemoteException;
    int count() throws MXException, RemoteException;
    boolean isEmpty() throws MXException, RemoteException;
    MboRemote getMboForUniqueId(long id) throws MXException, RemoteException;
    double max(String attr) throws MXException, RemoteException;
    Vector getSelection() throws MXException, RemoteException;
    void selectAll() throws MXException, RemoteException;

    MboRemote add() throws MXException, RemoteException;
    MboRemote add(long flags) throws MXException, RemoteException;
    void deleteAll() throws MXException, RemoteException;
    void deleteAll(long flags) throws MXException, RemoteException;
    void undeleteAll() throws MXException, RemoteException;
    void deleteAndRemoveAll(long flags) throws MXException, RemoteException;
    MboRemote remove(int i) throws MXException, RemoteException;
    MboRemote remove() throws MXException, RemoteException;
    boolean remove(MboRemote m) throws MXException, RemoteException;
    void copy(MboSetRemote target, String[] src, String[] dst) throws MXException, RemoteException;
    boolean toBeSaved() throws MXException, RemoteException;
    void save() throws MXException, RemoteException;
    void save(long flags) throws MXException, RemoteException;
    void clear() throws MXException, RemoteException;
    void close() throws MXException, RemoteException;
    void cleanup() throws MXException, RemoteException;
}
