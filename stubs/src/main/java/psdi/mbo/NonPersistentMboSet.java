/*
 * Stand-in for the host's psdi.mbo.NonPersistentMboSet: a set of records that live only in memory. When it
 * is first read (and after each reset) with no record yet (init() may have built them), it calls setup() to
 * build its records; read again after a reset, it runs init() again first, so that a set that builds its
 * records in init() shows them afresh. execute() is the action the UI or the add-on starts on it, and save() runs it.
 */
package psdi.mbo;

import java.rmi.RemoteException;

import psdi.util.MXException;

public abstract class NonPersistentMboSet extends MboSet implements NonPersistentMboSetRemote {

    public NonPersistentMboSet(MboServerInterface ms) throws RemoteException {
        super(ms);
    }

    private boolean readAgain;

    @Override
    void afterFetch() throws MXException, RemoteException {
        if (readAgain) {
            readAgain = false;
            init();
        }
        if (mboVec.isEmpty()) setup();
    }

    /** Discards the records; the next read builds them again (init(), then setup() when it made none). */
    @Override
    public void reset() throws MXException, RemoteException {
        super.reset();
        readAgain = true;
    }

    /** Whether the set builds its records in init() (its class has an init() of its own). */
    public boolean buildsInInit() {
        try {
            return getClass().getMethod("init").getDeclaringClass() != MboSet.class;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /** Builds the set's first record and returns it. */
    public MboRemote setup() throws MXException, RemoteException {
        return addAtEnd();
    }

    /** Hook: the action a subclass takes on its records (the host's base does nothing). */
    public void execute() throws MXException, RemoteException {
    }

    /** Runs the set: its records are not written, execute() acts on them. */
    @Override
    public void save(long access) throws MXException, RemoteException {
        execute();
    }

    /** Adds a record after the ones there are (without a first read: records added in init() make setup() unneeded). */
    public MboRemote addAtEnd() throws MXException, RemoteException {
        return addAtIndex(0L, mboVec.size());
    }
}
