/*
 * Holds, for one notification ID and revision, the registration IDs keyed by subject and the
 * catalog registrations made for it. Each subject maps to one ID, so adding a subject again
 * replaces its ID, while catalog entries are appended and may repeat. getRegistrations and
 * getCatalogs return the live collections, so changes made through them are seen here.
 */
package com.vallezo.maximo.notify;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import psdi.util.MXException;

/**
 * Represents the core notification details of a fully registered Notification (the Notification has been registered with Maximo
 * and all dependent Catalog registrations have been made)
 */
public class NotificationEventRegistration {
    private long notifyId;
    private long revision;
    private HashMap<String, Integer> registrations =
        new HashMap<String, Integer>();
    private List<CatalogEventRegistration> catalogs =
        new ArrayList<CatalogEventRegistration>();

    public NotificationEventRegistration(long notifyId, long revision) {
        this.notifyId = notifyId;
        this.revision = revision;
    }

    public long getRevision() {
        return revision;
    }

    public long getNotifyId() {
        return notifyId;
    }

    public HashMap<String, Integer> getRegistrations() {
        return registrations;
    }

    public void add(String subject, int regId) {
        registrations.put(subject, regId);
    }

    public void remove(String subject) {
        registrations.remove(subject);
    }

    /**
     * Wraps the catalog, ID and subject in a new CatalogEventRegistration and appends it; the same
     * catalog can be added more than once.
     */
    public void add(Catalog catalog, int regId,
                          String subject) throws
                                          RemoteException,
                                          MXException {
        catalogs.add(new CatalogEventRegistration(catalog, regId, subject));
    }

    public void add(List<CatalogEventRegistration> catalogListeners) {
        catalogs.addAll(catalogListeners);
    }

    public List<CatalogEventRegistration> getCatalogs() {
        return catalogs;
    }
}
