package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboSet;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * The class is used to hold history for commands that are used in notifications.
 */
public class NotifyCommandHistory extends Mbo {
    public NotifyCommandHistory(MboSet ms) throws RemoteException {
        super(ms);
    }

    public void init() throws MXException {
        super.init();
        String[] fields={"EXECUTIONDATE"};
        // EXECUTIONDATE gets flag READONLY on every load, because add() is the only place that sets it.
        this.setFieldFlag(fields, MboConstants.READONLY, true);
    }

    public void add() throws MXException, RemoteException {
        super.add();
        // Stamped with the server date, not a client value.
        this.setValue("EXECUTIONDATE", MXServer.getMXServer().getDate(), MboConstants.NOACCESSCHECK);
    }
}
