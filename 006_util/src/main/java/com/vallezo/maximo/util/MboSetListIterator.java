/*
 * Adds backward movement and index reporting to MboSetIterator over one MboSet, driven by the
 * inherited currentElement position and nextElement. previous steps the position back and
 * refetches the Mbo there, while set and add are refused.
 */
package com.vallezo.maximo.util;

import java.rmi.RemoteException;
import java.util.ListIterator;
import java.util.NoSuchElementException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 *
 * A List iterator for the MboSet.  It is based on MboSetIterator and it adds
 * the needed features to support the ListIterator interface.
 * 
 */
public class MboSetListIterator<E extends MboRemote> extends MboSetIterator<E>
        implements ListIterator<E> {

    public MboSetListIterator(MboSetRemote mboSetRemote)
            throws RemoteException, MXException {
        super(mboSetRemote);
    }

    @Override
    public boolean hasPrevious() {
        return currentElement > 0;
    }

    @Override
    public E previous() {
        if (currentElement == 0) {
            throw new NoSuchElementException();
        }

        try {
            // The position moves back before the fetch, and the fetched Mbo becomes nextElement
            // again.
            currentElement--;
            nextElement = (E) msr.getMbo(currentElement);
            return nextElement;
        } catch (MXException ex) {
            throw new RuntimeException(ex);
        } catch (RemoteException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public int nextIndex() {
        // When nextElement is null the position is taken as one past the end, so one is
        // subtracted; otherwise the position itself is reported.
        return nextElement == null ? currentElement - 1 : currentElement;
    }

    @Override
    public int previousIndex() {
        return currentElement - 1;
    }

    @Override
    public void set(E e) {
        throw new UnsupportedOperationException("set");
    }

    @Override
    public void add(E e) {
        throw new UnsupportedOperationException("add");
    }

}
