package com.vallezo.maximo.notify.classloader;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * 
 *         This class is used to represent object data to the Custom Mbo Set so
 *         that an administer may create new—or update existing—Java classes.
 *         When these Java classes are used within Informer, these classes will
 *         be loaded from the database and used in-place of their OOB analogues.
 *         Please note that these classes are loaded from the database. This
 *         database will have an associated cache.
 */
@SuppressWarnings("serial")
public class InformerClasses extends Mbo {

    public InformerClasses(MboSet ms) throws RemoteException {
        super(ms);
    }

    /**
     * Saves the record.
     */
    @Override
    public void save() throws RemoteException, MXException {
        // Saves through Mbo. Instances of this type are what InformerClassesUpdateListener checks,
        // and a modified DATA value leads to a cache reload after commit.
        super.save();
    }
}
