/* Stand-in for the host's psdi.txn.Transactable: a participant called at each phase of a save (see MXTransactionImpl). */
package psdi.txn;

import java.rmi.RemoteException;

import psdi.util.MXException;

public interface Transactable {
    boolean validateTransaction(MXTransaction t) throws MXException, RemoteException;
    void fireEventsBeforeDB(MXTransaction t) throws MXException, RemoteException;
    void saveTransaction(MXTransaction t) throws MXException, RemoteException;
    void fireEventsAfterDB(MXTransaction t) throws MXException, RemoteException;
    void commitTransaction(MXTransaction t) throws MXException, RemoteException;
    void fireEventsAfterDBCommit(MXTransaction t) throws MXException, RemoteException;
    void rollbackTransaction(MXTransaction t) throws MXException, RemoteException;
    void undoTransaction(MXTransaction t) throws MXException, RemoteException;
}
