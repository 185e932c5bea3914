package com.vallezo.maximo.util;

import java.rmi.RemoteException;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 *
 * Iterate over the elements in an MboSet by manipulating the MboSet itself.
 * 
 * For large mbosets this has the advantage of never fully loading the mboset
 * into memory, but rather retrieving records and then removing them once they
 * have been processed.
 * 
 * This also makes this iterator a non-repeatable iterator.  Once an element has
 * been visited it will not be checked again.  Be careful when using this
 * on MboSet instances, especially any that are owned collections.
 */
public class MboSetLowMemIterator<E extends MboRemote>
        implements Iterator<E>, Iterable<E> {

    protected MboSetRemote msr;
    protected E nextElement;
    protected E currentElement;

    public MboSetLowMemIterator(MboSetRemote mboSetRemote) throws RemoteException, MXException {
        msr = mboSetRemote;
        // Look-ahead of the first record. A null here means the set is empty, so next() throws at
        // once.
        nextElement = (E) msr.getMbo(0);
    }

    public boolean hasNext() {
        return nextElement != null;
    }

    public E next() {
        if (nextElement == null) {
            throw new NoSuchElementException();
        }

        try {
            // The record returned last time is removed only now, so the caller can use it until
            // next() is called again. Index 0 therefore always holds the current record.
            if (currentElement != null) {
                // Identity check: if the head is no longer the record last returned, the set was
                // changed elsewhere.
                if (currentElement == msr.getMbo(0)) {
                    msr.remove(0);
                } else {
                    throw new ConcurrentModificationException();
                }
            }

            currentElement = (E) msr.getMbo(0);
            // Look-ahead of the record after the head. A null marks the current record as the
            // last.
            nextElement = (E) msr.getMbo(1);

            return currentElement;
        } catch (MXException ex) {
            throw new RuntimeException(ex);
        } catch (RemoteException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Records are dropped by next() itself, so a separate remove is not offered.
     */
    public void remove() {
        throw new UnsupportedOperationException("remove");
    }

    public Iterator<E> iterator() {
        return this;
    }

}
