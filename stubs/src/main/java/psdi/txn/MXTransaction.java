/* Stand-in for the host's psdi.txn.MXTransaction: the save transaction of a set tree, holding its Transactables. */
package psdi.txn;

import java.rmi.RemoteException;

import psdi.util.MXException;

public interface MXTransaction {
    void add(Transactable t) throws MXException, RemoteException;
    void remove(Transactable t) throws MXException, RemoteException;
}
