/*
 * Stand-in for the host's save transaction (psdi.txn.MXTransaction as the Mbo framework runs it). One per
 * set tree; a save runs these steps on one JDBC connection:
 *   1. MboSet.validate() of every set of the tree, Transactable.validateTransaction (false stops the save);
 *   2. listeners of maximo.<object>.<add|update|delete>: eventValidate + preSaveEventAction; fireEventsBeforeDB;
 *   3. saveMbos() of the root (Mbo.save() writes each row), saveTransaction;
 *   4. listeners' eventAction for the rows written; fireEventsAfterDB (it sees the written rows);
 *   5. commitTransaction, commit;
 *   6. listeners' postCommitEventAction, fireEventsAfterDBCommit (failures here are logged), records reset.
 * An exception in steps 1-5 rolls back, calls rollbackTransaction and undoTransaction, and is rethrown;
 * the records keep their changes. Transactables added while a step runs take part in the later steps.
 */
package psdi.mbo;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import psdi.server.MXServer;
import psdi.server.event.EventListener;
import psdi.server.event.EventMessage;
import psdi.txn.MXTransaction;
import psdi.txn.Transactable;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

final class SaveTransaction implements MXTransaction {
    private static final MXLogger LOG = MXLoggerFactory.getLogger("maximo.mbo");

    private final MaximoDD dd;
    private final List<Transactable> transactables = new ArrayList<>();
    private final List<Object[]> written = new ArrayList<>();
    private Connection conn;

    SaveTransaction(MaximoDD dd) {
        this.dd = dd;
    }

    public void add(Transactable t) throws MXException, RemoteException {
        if (!transactables.contains(t)) transactables.add(t);
    }

    public void remove(Transactable t) throws MXException, RemoteException {
        transactables.remove(t);
    }

    boolean isActive() { return conn != null; }

    Connection connection() {
        if (conn == null) throw new IllegalStateException("No save is running");
        return conn;
    }

    /** Called by Mbo.save() for each row written: op is add, update or delete. */
    void written(Mbo m, String op) {
        m.writtenIn = this;
        written.add(new Object[]{m, op});
    }

    private static String op(Mbo m) {
        return m.toBeDeleted() ? "delete" : m.toBeAdded() ? "add" : "update";
    }

    void run(MboSet root) throws MXException, RemoteException {
        List<MboSet> sets = new ArrayList<>();
        root.collect(sets);
        for (MboSet s : sets) s.validate();
        for (int i = 0; i < transactables.size(); i++) {
            if (!transactables.get(i).validateTransaction(this)) throw new MXApplicationException("system", "txnvalidate");
        }
        Map<Mbo, List<EventListener>> accepted = new IdentityHashMap<>();
        for (MboSet s : sets) {
            if (!s.info.isPersistent()) continue;
            for (Mbo m : s.mbos()) {
                if (!m.toBeSaved()) continue;
                EventMessage em = new EventMessage(topic(m, op(m)), m);
                List<EventListener> ls = listeners(em);
                accepted.put(m, ls);
                for (EventListener l : ls) l.preSaveEventAction(em);
            }
        }
        for (int i = 0; i < transactables.size(); i++) transactables.get(i).fireEventsBeforeDB(this);
        written.clear();
        List<Object[]> done = new ArrayList<>();
        try {
            conn = dd.borrow();
            conn.setAutoCommit(false);
            root.saveMbos();
            for (int i = 0; i < transactables.size(); i++) transactables.get(i).saveTransaction(this);
            for (Object[] w : written) {
                Mbo m = (Mbo) w[0];
                EventMessage em = new EventMessage(topic(m, (String) w[1]), m);
                List<EventListener> ls = accepted.get(m);
                if (ls == null || !em.getEventName().equals(topic(m, op(m)))) ls = listeners(em);
                done.add(new Object[]{m, em, ls});
                for (EventListener l : ls) l.eventAction(em);
            }
            for (int i = 0; i < transactables.size(); i++) transactables.get(i).fireEventsAfterDB(this);
            for (int i = 0; i < transactables.size(); i++) transactables.get(i).commitTransaction(this);
            conn.commit();
        } catch (SQLException e) {
            rollback();
            throw new MXApplicationException("system", "sql", new Object[]{e.getMessage()}, e);
        } catch (MXException | RemoteException | RuntimeException | Error e) {
            rollback();
            throw e;
        } finally {
            if (conn != null) {
                try {
                    conn.setAutoCommit(true);
                } catch (SQLException e) {
                    LOG.warn("Connection could not return to auto-commit: " + e.getMessage());
                }
                dd.release(conn);
                conn = null;
            }
            written.clear();
        }
        List<Transactable> ts = new ArrayList<>(transactables);
        transactables.clear();
        try {
            for (Object[] d : done) {
                for (Object l : (List<?>) d[2]) {
                    try {
                        ((EventListener) l).postCommitEventAction((EventMessage) d[1]);
                    } catch (MXException | RuntimeException e) {
                        LOG.error("Listener failed after commit of " + ((EventMessage) d[1]).getEventName(), e);
                    }
                }
            }
            for (Transactable t : ts) {
                try {
                    t.fireEventsAfterDBCommit(this);
                } catch (MXException | RemoteException | RuntimeException e) {
                    LOG.error("Transactable failed after commit", e);
                }
            }
        } finally {
            for (Object[] d : done) {
                Mbo m = (Mbo) d[0];
                if (m.toBeDeleted()) m.mboSet().forget(m);
                else m.committed();
            }
        }
    }

    /** Rolls the database back and tells the Transactables; their failures are logged so the first error is the one thrown. */
    private void rollback() {
        for (Object[] w : written) ((Mbo) w[0]).writtenIn = null;
        try {
            if (conn != null) conn.rollback();
        } catch (SQLException e) {
            LOG.warn("Rollback failed: " + e.getMessage());
        }
        for (int i = 0; i < transactables.size(); i++) {
            try {
                transactables.get(i).rollbackTransaction(this);
                transactables.get(i).undoTransaction(this);
            } catch (MXException | RemoteException | RuntimeException e) {
                LOG.error("Transactable failed on rollback", e);
            }
        }
    }

    private static String topic(Mbo m, String op) throws RemoteException {
        return "maximo." + m.getName().toLowerCase() + "." + op;
    }

    /** The listeners of the event's topic whose eventValidate accepts it. */
    private static List<EventListener> listeners(EventMessage em) throws MXException {
        List<EventListener> out = new ArrayList<>();
        for (EventListener l : MXServer.getEventTopicTree().getListeners(em.getEventName())) {
            if (l.eventValidate(em)) out.add(l);
        }
        return out;
    }
}
