package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The MBO SET for application deploy entities.
 */
public class ApplicationDeploySet extends MboSet {

    /**
     * The serialVersionUID.
     */
    private static final long serialVersionUID = -9179104523991865449L;

    /**
     * Default constructor.
     * 
     * @throws RemoteException Thrown if a communications or other unanticipated remote error occurs.
     */
    public ApplicationDeploySet(MboServerInterface ms) throws RemoteException {
        super(ms);
    }

    /**
     * Every record this set creates or fetches is an ApplicationDeploy, so its add and save
     * overrides always apply.
     */
    @Override
    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
        return new ApplicationDeploy(ms);
    }
}
