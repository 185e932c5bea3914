package com.vallezo.maximo.util;

import java.rmi.RemoteException;
import java.util.AbstractList;
import java.util.Iterator;
import java.util.ListIterator;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 *
 * This is not a very efficient implementation of List because its retrieving 
 * elements from the mboset using getMbo(int index), which is not efficient.
 * 
 * The best way to iterate over an MboSet instance is using MboSetIterator.  Is
 * is in this same package and is referenced by the iterator() method.
 * 
 */
public class MboSetList<E extends MboRemote> extends AbstractList<E> {

    private final MboSetRemote msr;

    public MboSetList(MboSetRemote mbosetRemote) {
        msr = mbosetRemote;
    }

    /**
     * Each call asks the set for the record at that position.
     */
    @Override
    public E get(int index) {
        try {
            return (E) msr.getMbo(index);
        } catch (MXException ex) {
            // Wrapped unchecked because List methods cannot declare MXException or
            // RemoteException.
            throw new RuntimeException(ex);
        } catch (RemoteException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Size comes from count() on every call and is not cached.
     */
    @Override
    public int size() {
        try {
            return msr.count();
        } catch (MXException ex) {
            throw new RuntimeException(ex);
        } catch (RemoteException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Overridden so iteration walks the set with MboSetIterator instead of AbstractList's repeated
     * get(index) calls.
     */
    @Override
    public Iterator<E> iterator() {
        try {
            return new MboSetIterator<E>(msr);
        } catch (MXException ex) {
            throw new RuntimeException(ex);
        } catch (RemoteException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Overridden for the same reason, using MboSetListIterator.
     */
    @Override
    public ListIterator<E> listIterator() {
        try {
            return new MboSetListIterator<E>(msr);
        } catch (MXException ex) {
            throw new RuntimeException(ex);
        } catch (RemoteException ex) {
            throw new RuntimeException(ex);
        }
    }

}
