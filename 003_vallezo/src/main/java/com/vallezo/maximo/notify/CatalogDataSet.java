package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * MBO set class for catalog data objects.
 */
public class CatalogDataSet extends MboSet {

    /**
     * Default constructor.
     *
     * @param ms MboServerInterface for the MboSet.
     */
    public CatalogDataSet(MboServerInterface ms) throws RemoteException {
        super(ms);
    }

    /**
     * Gets a new CatalogData instance.
     *
     * @param set The MboSet passed to the CatalogData constructor.
     *
     * @return A new CatalogData object.
     */
    @Override
    protected Mbo getMboInstance(MboSet set) throws MXException, RemoteException {
        // Every record this set creates or fetches is a CatalogData, so its sequence-stamping save
        // always applies.
        return new CatalogData(set);
    }

}
