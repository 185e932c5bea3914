/*
 * Remote view of a catalog object. It exposes the catalog's attribute and filter-attribute lists,
 * and three loading steps (preload, initCatalog, reload), each offered with and without a non-null
 * EvalContext. It also provides a modify hook, which CatalogListener calls on its owning catalog,
 * and a check for whether the catalog uses the event strategy.
 */
package com.vallezo.maximo.notify;

import com.vallezo.maximo.notify.queue.catalog.EvalContext;

import java.rmi.RemoteException;

import org.jetbrains.annotations.NotNull;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

public interface CatalogRemote  extends MboRemote{

    public String[] getAttributes() throws RemoteException, MXException;

    public String[] getFilterAttributes() throws RemoteException, MXException;

    public void preload() throws RemoteException, MXException;

    public void preload(@NotNull EvalContext context) throws RemoteException, MXException;

    public void initCatalog() throws RemoteException, MXException;

    public void initCatalog(@NotNull EvalContext context) throws RemoteException, MXException;

    public void reload() throws RemoteException, MXException;

    public void reload(@NotNull EvalContext context) throws RemoteException, MXException;

    public void modify() throws RemoteException, MXException;

    public boolean isEventStrategy() throws MXException, RemoteException;

}
