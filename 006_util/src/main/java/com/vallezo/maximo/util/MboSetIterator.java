package com.vallezo.maximo.util;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 *
 * Iterate over the elements in an MboSet in order, reading each record with
 * getMbo(index) one step ahead of the caller.
 * 
 */
public class MboSetIterator<E extends MboRemote>
        implements Iterator<E>, Iterable<E> {

    protected MboSetRemote msr;
    // Index of the element that next() returns.
    protected int currentElement;
    // Look-ahead of the element at currentElement; null once the set is exhausted.
    protected E nextElement;

    public MboSetIterator(MboSetRemote mboSetRemote) throws RemoteException, MXException {
        msr = mboSetRemote;
        currentElement = 0;
        nextElement = (E) msr.getMbo(currentElement);
    }

    public boolean hasNext() {
        return nextElement != null;
    }

    public E next() {
        if (nextElement == null) {
            throw new NoSuchElementException();
        }

        try {
            E rc = nextElement;
            currentElement++;
            nextElement = (E) msr.getMbo(currentElement);
            return rc;
        } catch (MXException ex) {
            throw new RuntimeException(ex);
        } catch (RemoteException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Removes the element last returned by next() from the set, so the one after it moves into its
     * place.
     */
    public void remove() {
        if (currentElement == 0) {
            throw new IllegalStateException();
        }

        try {
            currentElement--;
            msr.remove(currentElement);
            nextElement = (E) msr.getMbo(currentElement);
        } catch (MXException ex) {
            throw new RuntimeException(ex);
        } catch (RemoteException ex) {
            throw new RuntimeException(ex);
        }
    }

    public Iterator<E> iterator() {
        return this;
    }

}
