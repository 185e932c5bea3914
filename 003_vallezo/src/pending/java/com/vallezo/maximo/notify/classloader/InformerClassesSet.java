package com.vallezo.maximo.notify.classloader;

import java.rmi.RemoteException;

import psdi.mbo.MboServerInterface;
import psdi.mbo.custapp.CustomMboSet;

/**
 * 
 *         This class is used to represent add/udpate/delete NotifyClasses.
 */
@SuppressWarnings("serial")
public class InformerClassesSet extends CustomMboSet {
    /**
     * Adds no behavior; add, update and delete handling comes from CustomMboSet.
     */
    public InformerClassesSet(MboServerInterface ms) throws RemoteException {
        super(ms);
    }
}
