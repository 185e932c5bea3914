/*
 * Walks a list of MboSets in order, returning each Mbo by index and moving to the next set when
 * one runs out. One element is always fetched ahead: the constructor primes it, next hands it out
 * and fetches the following one, and hasNext only checks it.
 */
package com.vallezo.maximo.util;

import java.rmi.RemoteException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 *
 * Iterate over the mboset in the order listed until all are read.  Empty 
 * MboSets are simply skipped in favor of the next one.
 * 
 */
public class MboSetConcatIterator<E extends MboRemote>
        implements Iterator<E>, Iterable<E> {

    private final LinkedList<MboSetRemote> mbosets = new LinkedList<MboSetRemote>();

    public MboSetConcatIterator(MboSetRemote... mboSetRemotes) {
        Collections.addAll(mbosets, mboSetRemotes);
        advanceNextElement();
    }

    private E nextElement;
    private int currentElement = -1;

    public boolean hasNext() {
        return nextElement != null;
    }

    public E next() {
        if (nextElement == null) {
            throw new NoSuchElementException();
        }

        E rc = nextElement;
        advanceNextElement();
        return rc;

    }

    public void remove() {
        throw new UnsupportedOperationException("remove");
    }

    public Iterator<E> iterator() {
        return this;
    }

    /**
     * Sets can be appended only while an element is still pending; once the end has been reached
     * the call fails.
     */
    public void addMboSet(MboSetRemote mboset) {
        if (hasNext()) {
            mbosets.add(mboset);
        } else {
            throw new IllegalStateException("Unable to add an mboset once it has completed.");
        }
    }

    private void advanceNextElement() {
        try {
            currentElement++;
            nextElement = (E) mbosets.peekFirst().getMbo(currentElement);
            // Example: sets A with two Mbos, B empty and C with one give A[0], A[1]; index 2 of A
            // is null, so A and then B are dropped and C[0] follows. The last set is never
            // removed, so once it is spent nextElement stays null.
            while (nextElement == null && mbosets.size() > 1) {
                mbosets.removeFirst();
                currentElement = 0;
                nextElement = (E) mbosets.peekFirst().getMbo(currentElement);
            }
        } catch (MXException ex) {
            throw new RuntimeException(ex);
        } catch (RemoteException ex) {
            throw new RuntimeException(ex);
        }
    }
}
