/*
 * Records and closes rows in the ISTRACKING table for notification, catalog and push activity.
 * Each method first checks one of three NotifyUtil switches (notification, catalog or push
 * tracking) and, when that switch is off, does nothing or returns a placeholder id. Start methods
 * add a row, and several of them save it and return its unique id for a later stop or update call.
 * Stop methods find rows by unique id or by a where clause and set STOPPED to the server date.
 * Methods that open their own ISTRACKING set under the system user close it in a finally block
 * through NotifyUtil.closeAndCleanup, and two of them retry after an MXRowUpdateException until
 * the save succeeds.
 */
package com.vallezo.maximo.notify.util;

import com.vallezo.maximo.notify.NotificationEventListenerManager;

import java.rmi.RemoteException;
import java.text.ParseException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXRowUpdateException;

/**
 * Methods for tracking activity. Each method is wrapped by a check to see if
 * tracking is enabled or not.
 *
 */
public class InformerTracking {

    /**
     * Add the user tracking entry
     *
     * @param user
     * @param refreshQueueId
     * @param notifyId
     * @throws RemoteException
     * @throws MXException
     */
    public static void notificationUserAdd(MboRemote user, long refreshQueueId, long notifyId) throws RemoteException, MXException {
        // A null user is skipped quietly rather than raising an error, just as when notification
        // tracking is off.
        if (NotifyUtil.isTrackingNotification() && user != null) {
            // The row is added to the "$istracking" relationship set of the given user Mbo, and
            // nothing here saves it, so it is written only when the caller's set is saved.
            final MboRemote tracking = user.getMboSet("$istracking", "ISTRACKING").add();
            tracking.setValue("NOTIFYREFRESHQUEUEID", refreshQueueId);
            tracking.setValue("NOTIFYID", notifyId);
            // USER rows carry no PARENT or RECORDID, unlike the NOTIFY rows written by
            // notificationAdd.
            tracking.setValue("TYPE", "USER");
        }
    }

    /**
     * Add the cascading entry
     *
     * @param parent
     * @param id
     * @param refreshQueueId
     * @param notifyId
     * @param recordId
     * @throws RemoteException
     * @throws MXException
     */
    public static void notificationAdd(MboRemote parent, long id, long refreshQueueId, long notifyId, long recordId) throws RemoteException, MXException {
        if (NotifyUtil.isTrackingNotification() && parent != null) {
            // As in notificationUserAdd, the row goes into the parent Mbo's relationship set and
            // is not saved here.
            final MboRemote tracking = parent.getMboSet("$istracking", "ISTRACKING").add();
            // The id argument becomes this row's own NOTIFYREFRESHQUEUEID, and refreshQueueId is
            // stored in PARENT below, which links the cascaded entry to the queue entry it came
            // from.
            tracking.setValue("NOTIFYREFRESHQUEUEID", id);
            tracking.setValue("PARENT", refreshQueueId);
            tracking.setValue("NOTIFYID", notifyId);
            tracking.setValue("TYPE", "NOTIFY");
            tracking.setValue("RECORDID", recordId);
        }
    }

    /**
     * Notification is stopped.
     *
     * @param refreshQueueId
     * @throws RemoteException
     * @throws MXException
     */
    public static void notificationStop(long refreshQueueId) throws RemoteException, MXException {
        if (NotifyUtil.isTrackingNotification()) {
            MboSetRemote trackingSet = null;
            try {
                // A separate set is opened under the system user, so this update is committed by
                // its own save and not by the caller's transaction.
                trackingSet = MXServer.getMXServer().getMboSet("ISTRACKING", MXServer.getMXServer().getSystemUserInfo());
                final SqlFormat sqlf = new SqlFormat("NOTIFYREFRESHQUEUEID = :1");
                sqlf.setLong(1, refreshQueueId);
                trackingSet.setWhere(sqlf.format());
                // If several rows share the queue id, only the first one returned is stopped. If
                // none match, nothing is written.
                if (trackingSet.isEmpty() == false) {
                    trackingSet.getMbo(0).setValue("STOPPED", MXServer.getMXServer().getDate());
                    trackingSet.save();
                }
            } finally {
                // This runs on every path, including when setValue or save throws, so the set is
                // released.
                NotifyUtil.closeAndCleanup(trackingSet);
            }
        }
    }

    /**
     * This will stop all tracking related to the recordid and notify id. The qualifying parameters are the normal
     * refreshqueueid, but then all trackings with a notifyid, recordid, and null stopped value.
     *
     * @param refreshQueueId
     * @param notifyid
     * @param recordid
     * @throws RemoteException
     * @throws MXException
     */
    public static void notificationStop(long refreshQueueId, long notifyid, long recordid) throws RemoteException, MXException {
        if (NotifyUtil.isTrackingNotification()) {
            MboSetRemote trackingSet = null;
            try {
                // The clause selects open rows for this queue id, plus any open row for the same
                // notify and record pair. For example, queue 7, notify 3 and record 42 match rows
                // with NOTIFYREFRESHQUEUEID 7, or with NOTIFYID 3 and RECORDID 42, as long as
                // STOPPED is null.
                final SqlFormat sqlf = new SqlFormat("(NOTIFYREFRESHQUEUEID = :1 or (notifyid = :2  and recordid = :3)) and stopped is null");
                sqlf.setLong(1, refreshQueueId);
                sqlf.setLong(2, notifyid);
                sqlf.setLong(3, recordid);
                trackingSet = MXServer.getMXServer().getMboSet("ISTRACKING", MXServer.getMXServer().getSystemUserInfo());
                trackingSet.setWhere(sqlf.format());
                if (trackingSet.isEmpty() == false) {
                    MboRemote tracking = null;
                    // The query set is consumed from the front. Each pass reads row 0 and removes
                    // it at the end of the pass, and the loop ends when getMbo(0) returns null.
                    while ((tracking = trackingSet.getMbo(0)) != null) {
                        MboSetRemote updateTrackingSet = null;
                        try {
                            // Each row is updated through a fresh set fetched by unique id, so a
                            // save conflict on one row can be retried without disturbing the query
                            // set being walked.
                            updateTrackingSet = MXServer.getMXServer().getMboSet("ISTRACKING", MXServer.getMXServer().getSystemUserInfo());
                            boolean saved = false;
                            while (saved == false) {
                                // Fetching again inside the retry loop picks up the current
                                // database copy after the reset below. A null result means the row
                                // is gone, and it is counted as done.
                                final MboRemote updateTracking = updateTrackingSet.getMboForUniqueId(tracking.getUniqueIDValue());
                                if (updateTracking != null) {
                                    updateTracking.setValue("STOPPED", MXServer.getMXServer().getDate());
                                    // Rows that matched only through the notify and record pair,
                                    // and not through this queue id, are also marked COLLAPSED.
                                    if (updateTracking.getLong("NOTIFYREFRESHQUEUEID") != refreshQueueId) {
                                        updateTracking.setValue("COLLAPSED", true);
                                    }
                                    try {
                                        updateTrackingSet.save();
                                        saved = true;
                                    } catch (MXRowUpdateException e) {
                                        // The row was changed by another update; requery and try again.
                                        NotifyConstants.INFORMER_NRQP_LOGGER.warn("The record was updated and will now be requeried and saved again for refresh queue Id: " + refreshQueueId);
                                        // The reset discards the stale copy so the next pass reads
                                        // current values. The loop has no retry limit.
                                        updateTrackingSet.reset();
                                    }
                                } else {
                                    saved = true;
                                }
                            }
                        } finally {
                            // Each per-row set is closed before the next row is handled.
                            NotifyUtil.closeAndCleanup(updateTrackingSet);
                        }
                        // Removing row 0 moves the next row to index 0, which is what advances the
                        // outer while loop.
                        trackingSet.remove(0);
                    }
                }
            } finally {
                NotifyUtil.closeAndCleanup(trackingSet);
            }
        }
    }

    /**
     * Start refresh of a catalog.
     *
     * @param catalogqueueid
     * @return UniqueId that can be used in catalogReloadStop
     * @throws RemoteException
     * @throws MXException
     */
    public static long catalogReloadStart(long catalogId, long catalogqueueid) throws RemoteException, MXException {
        // When catalog tracking is off, the method falls through to return 0L without touching the
        // database.
        if (NotifyUtil.isTrackingCatalog()) {
            MboSetRemote trackingSet = null;
            try {
                trackingSet = MXServer.getMXServer().getMboSet("ISTRACKING", MXServer.getMXServer().getSystemUserInfo());
                final MboRemote tracking = trackingSet.add();
                tracking.setValue("CATALOGID", catalogId);
                tracking.setValue("ISCATALOGREFRESHQUEUEID", catalogqueueid);
                tracking.setValue("TYPE", "RELOAD");
                // NOTIFYID comes from the cached catalog. If the catalog is not in the cache, -1
                // is stored instead.
                final CachedCatalog cachedCatalog = NotificationEventListenerManager.CatalogCache.getCatalogOrNull(catalogId);
                tracking.setValue("NOTIFYID", (cachedCatalog != null) ? cachedCatalog.notifyId : -1L);
                // The row is saved here, so the returned id names a stored row that
                // catalogReloadStop can find in its own fresh set.
                trackingSet.save();
                return tracking.getUniqueIDValue();
            } finally {
                NotifyUtil.closeAndCleanup(trackingSet);
            }
        }
        return 0L;
    }

    /**
     * Stop tracking catalog reload.
     *
     * @param trackingId value returned by catalogReloadStart
     * @throws RemoteException
     * @throws MXException
     */
    public static void catalogReloadStop(long trackingId) throws RemoteException, MXException {
        if (NotifyUtil.isTrackingCatalog()) {
            MboSetRemote trackingSet = null;
            try {
                trackingSet = MXServer.getMXServer().getMboSet("ISTRACKING", MXServer.getMXServer().getSystemUserInfo());
                // The row is found by the id that catalogReloadStart returned. If no row matches,
                // for example with the 0 returned while tracking was off, STOPPED is skipped but
                // save still runs.
                final MboRemote tracking = trackingSet.getMboForUniqueId(trackingId);
                if (tracking != null) {
                    tracking.setValue("STOPPED", MXServer.getMXServer().getDate());
                }
                trackingSet.save();
            } finally {
                NotifyUtil.closeAndCleanup(trackingSet);
            }
        }
    }

    /**
     * Start tracking catalog initialization.
     *
     * @param catalogid
     * @param catalogqueueid
     * @throws RemoteException
     * @throws MXException
     */
    public static long catalogInitStart(long catalogid, long catalogqueueid) throws RemoteException, MXException {
        if (NotifyUtil.isTrackingCatalog()) {
            MboSetRemote trackingSet = null;
            try {
                trackingSet = MXServer.getMXServer().getMboSet("ISTRACKING", MXServer.getMXServer().getSystemUserInfo());
                final MboRemote tracking = trackingSet.add();
                tracking.setValue("CATALOGID", catalogid);
                tracking.setValue("ISCATALOGREFRESHQUEUEID", catalogqueueid);
                tracking.setValue("TYPE", "INITIALIZE");
                // The notify id is resolved the same way as in catalogReloadStart: from the cache,
                // or -1 if the catalog is not cached.
                final CachedCatalog cachedCatalog = NotificationEventListenerManager.CatalogCache.getCatalogOrNull(catalogid);
                tracking.setValue("NOTIFYID", (cachedCatalog != null) ? cachedCatalog.notifyId : -1L);
                trackingSet.save();
                return tracking.getUniqueIDValue();
            } finally {
                NotifyUtil.closeAndCleanup(trackingSet);
            }
        }
        // 0 is returned when catalog tracking is off. catalogInitStop does not use this id; it
        // finds the row by catalog id instead.
        return 0;
    }

    /**
     * Stop tracking catalog initialization. The tracking entry is looked up by catalog id and the INITIALIZE type
     * rather than by tracking id.
     *
     * @param catalogid
     * @throws RemoteException
     * @throws MXException
     */
    public static void catalogInitStop(long catalogid) throws RemoteException, MXException {
        if (NotifyUtil.isTrackingCatalog()) {
            MboSetRemote trackingSet = null;
            try {
                trackingSet = MXServer.getMXServer().getMboSet("ISTRACKING", MXServer.getMXServer().getSystemUserInfo());
                // Matches only open INITIALIZE rows for the catalog. Only the first one returned
                // gets STOPPED.
                final SqlFormat sqlf = new SqlFormat("catalogid = :1 and type = 'INITIALIZE' and stopped is null");
                sqlf.setLong(1, catalogid);
                trackingSet.setWhere(sqlf.format());
                // If no open INITIALIZE row exists, the method neither saves nor throws.
                if (trackingSet.isEmpty() == false) {
                    final MboRemote tracking = trackingSet.getMbo(0);
                    if (tracking != null) {
                        tracking.setValue("STOPPED", MXServer.getMXServer().getDate());
                    }
                    trackingSet.save();
                }
            } finally {
                NotifyUtil.closeAndCleanup(trackingSet);
            }
        }
    }

    /**
     * Start tracking catalog pregen.
     *
     * @param catalogqueueid
     * @return UniqueId that can be used in catalogPregenStop
     * @throws RemoteException
     * @throws MXException
     */
    public static long catalogPregenStart(long notifyId, long catalogId, long catalogqueueid) throws RemoteException, MXException {
        if (NotifyUtil.isTrackingCatalog()) {
            MboSetRemote trackingSet = null;
            try {
                trackingSet = MXServer.getMXServer().getMboSet("ISTRACKING", MXServer.getMXServer().getSystemUserInfo());
                final MboRemote tracking = trackingSet.add();
                tracking.setValue("CATALOGID", catalogId);
                tracking.setValue("ISCATALOGREFRESHQUEUEID", catalogqueueid);
                // Unlike the reload and initialize entries, the notify id here is passed in by the
                // caller instead of being read from the catalog cache.
                tracking.setValue("TYPE", "PRELOAD");
                tracking.setValue("NOTIFYID", notifyId);
                trackingSet.save();
                return tracking.getUniqueIDValue();
            } finally {
                NotifyUtil.closeAndCleanup(trackingSet);
            }
        }
        return 0L;
    }

    /**
     * Stop tracking catalog pregen.
     *
     * @param trackingId
     * @throws RemoteException
     * @throws MXException
     */
    public static void catalogPregenStop(long trackingId) throws RemoteException, MXException {
        if (NotifyUtil.isTrackingCatalog()) {
            MboSetRemote trackingSet = null;
            try {
                trackingSet = MXServer.getMXServer().getMboSet("ISTRACKING", MXServer.getMXServer().getSystemUserInfo());
                // An unknown tracking id leaves nothing to stop, but the set is still saved.
                final MboRemote tracking = trackingSet.getMboForUniqueId(trackingId);
                if (tracking != null) {
                    tracking.setValue("STOPPED", MXServer.getMXServer().getDate());
                }
                trackingSet.save();
            } finally {
                NotifyUtil.closeAndCleanup(trackingSet);
            }
        }
    }

    /**
     * Start tracking catalog refresh for a specific record.
     *
     * @param catalogqueueid
     * @param notifyid
     * @param catalogid
     * @param recordid
     * @throws RemoteException
     * @throws MXException
     */
    public static void catalogRefreshStart(long catalogqueueid, long notifyid, long catalogid, long recordid, String langcode) throws RemoteException, MXException {
        // No id is returned. These CATALOG rows are closed later by catalogRefreshStopped, which
        // finds them by ISCATALOGREFRESHQUEUEID, catalog, record and language.
        if (NotifyUtil.isTrackingCatalog()) {
            MboSetRemote trackingSet = null;
            try {
                trackingSet = MXServer.getMXServer().getMboSet("ISTRACKING", MXServer.getMXServer().getSystemUserInfo());
                final MboRemote tracking = trackingSet.add();
                tracking.setValue("TYPE", "CATALOG");
                tracking.setValue("NOTIFYID", notifyid);
                tracking.setValue("CATALOGID", catalogid);
                tracking.setValue("RECORDID", recordid);
                tracking.setValue("ISCATALOGREFRESHQUEUEID", catalogqueueid);
                // LANGCODE is stored so that the stop step can collapse only rows for the same
                // language.
                tracking.setValue("LANGCODE", langcode);
                trackingSet.save();
            } finally {
                NotifyUtil.closeAndCleanup(trackingSet);
            }
        }
    }

    /**
     * Catalog refresh has stopped for all triggers that refresh catalogqueueid
     *
     * @param catalogqueueid
     * @throws MXException
     * @throws RemoteException
     */
    public static synchronized void catalogRefreshStopped(long catalogqueueid) throws MXException, RemoteException {
        // Because the method is static synchronized, calls to it from threads in this JVM run one
        // at a time, so two stop-and-collapse passes here never interleave.
        if (NotifyUtil.isTrackingCatalog()) {
            MboSetRemote trackingSet = null;
            try {
                boolean saved = false;
                // Each pass rebuilds the set and queries again from the start. After a row update
                // conflict the whole pass is repeated, with no limit on the number of retries.
                while (saved == false) {
                    try {
                        trackingSet = MXServer.getMXServer().getMboSet("ISTRACKING", MXServer.getMXServer().getSystemUserInfo());
                        SqlFormat sqlf = new SqlFormat("iscatalogrefreshqueueid = :1");
                        sqlf.setLong(1, catalogqueueid);
                        trackingSet.setWhere(sqlf.format());
                        // The reset makes the set query again with the where clause just set.
                        trackingSet.reset();
                        MboRemote tracking = null;
                        if (trackingSet.isEmpty() == false) {
                            // Only the first row for the queue id is stopped here. Its catalog,
                            // record and language then select the other rows.
                            tracking = trackingSet.getMbo(0);
                            tracking.setValue("STOPPED", MXServer.getMXServer().getDate());
                            // This row is saved before the set is queried again below. Its STOPPED
                            // value is then no longer null, so the next query leaves it out.
                            trackingSet.save();
                            final long catalogid = tracking.getLong("CATALOGID");
                            final long recordid = tracking.getLong("RECORDID");
                            final String langCode = tracking.getString("LANGCODE");
                            // Every other open CATALOG row for the same catalog, record and
                            // language is then stopped and marked COLLAPSED. For example, if
                            // catalog 5, record 42 and "EN" have open rows for queues 10, 11 and
                            // 12, stopping queue 12 also closes the rows for 10 and 11 as
                            // collapsed.
                            sqlf = new SqlFormat("type = 'CATALOG' and catalogid = :1 and stopped is null and recordid = :2 and langcode = :3");
                            sqlf.setLong(1, catalogid);
                            sqlf.setLong(2, recordid);
                            // setObject binds the value using the type of the ISTRACKING.LANGCODE
                            // attribute.
                            sqlf.setObject(3, "ISTRACKING", "LANGCODE", langCode);
                            trackingSet.setWhere(sqlf.format());
                            trackingSet.setOrderBy("trackingid desc");
                            trackingSet.reset();
                            for (tracking = trackingSet.moveFirst(); tracking != null; tracking = trackingSet.moveNext()) {
                                tracking.setValue("STOPPED", MXServer.getMXServer().getDate());
                                tracking.setValue("COLLAPSED", true);
                            }
                        }
                        // This saves the collapsed rows. It also runs when no row matched the
                        // queue id, in which case there is nothing pending to save.
                        trackingSet.save();
                        saved = true;
                    } catch (MXRowUpdateException e) {
                        // A row was changed by another update; requery and try again.
                        NotifyUtil.closeAndCleanup(trackingSet);
                        // Setting the variable to null after closing it lets the next pass open a
                        // fresh set, and keeps the finally block from closing the same set a
                        // second time.
                        trackingSet = null;
                    }
                }
            } finally {
                NotifyUtil.closeAndCleanup(trackingSet);
            }
        }
    }

    /**
     * Start tracking a push sent to a notification server.
     *
     * @param pushQueueId
     * @param pushDeviceId
     * @param pushType
     * @param recordId
     * @param notifyId
     * @param catalogId
     * @param notifyRefreshQueueId
     * @return
     * @throws RemoteException
     * @throws MXException
     */
    public static long pushStart(long pushQueueId, long pushDeviceId, String pushType, long recordId, long notifyId,
            long catalogId, long notifyRefreshQueueId) throws RemoteException, MXException {
        // These push methods are controlled by the push switch, not the notification or catalog
        // switch.
        if (NotifyUtil.isTrackingPush()) {
            MboSetRemote trackingSet = null;
            try {
                trackingSet = MXServer.getMXServer().getMboSet("ISTRACKING", MXServer.getMXServer().getSystemUserInfo());
                final MboRemote tracking = trackingSet.add();
                tracking.setValue("PUSHQUEUEID", pushQueueId);
                tracking.setValue("PUSHDEVICEID", pushDeviceId);
                tracking.setValue("PUSHTYPE", pushType);
                tracking.setValue("RECORDID", recordId);
                tracking.setValue("NOTIFYID", notifyId);
                tracking.setValue("CATALOGID", catalogId);
                // This start method sets STARTED explicitly; the other start methods in this class
                // do not.
                tracking.setValue("STARTED", MXServer.getMXServer().getDate());
                tracking.setValue("TYPE", "PUSHQUEUE");
                // The push row keeps the notification queue id, which ties the push to the refresh
                // entry that caused it.
                tracking.setValue("NOTIFYREFRESHQUEUEID", notifyRefreshQueueId);
                trackingSet.save();
                // The returned id is the one that pushSent and pushConfirm later look up.
                return tracking.getUniqueIDValue();
            } finally {
                NotifyUtil.closeAndCleanup(trackingSet);
            }
        }
        // 0L is returned when push tracking is off, while pushTest returns -1 in the same case.
        return 0L;
    }

    /**
     * Update the "sent" date of the tracking to now.
     *
     * @param trackingId
     * @throws RemoteException
     * @throws MXException
     */
    public static void pushSent(long trackingId) throws RemoteException, MXException {
        if (NotifyUtil.isTrackingPush()) {
            MboSetRemote trackingSet = null;
            try {
                trackingSet = MXServer.getMXServer().getMboSet("ISTRACKING", MXServer.getMXServer().getSystemUserInfo());
                final MboRemote tracking = trackingSet.getMboForUniqueId(trackingId);
                if (tracking != null) {
                    // If no row has this id, nothing is saved.
                    tracking.setValue("PUSHSENT", MXServer.getMXServer().getDate());
                    trackingSet.save();
                }

            } finally {
                NotifyUtil.closeAndCleanup(trackingSet);
            }
        }
    }

    /**
     * Stop the first tracking where pushqueueid is queueid by setting its stop time to now
     *
     * @param queueid
     * @throws RemoteException
     * @throws MXException
     */
    public static void pushStop(long queueid) throws RemoteException, MXException {
        if (NotifyUtil.isTrackingPush()) {
            MboSetRemote trackingSet = null;
            try {
                trackingSet = MXServer.getMXServer().getMboSet("ISTRACKING", MXServer.getMXServer().getSystemUserInfo());
                final SqlFormat sqlf = new SqlFormat("pushqueueid = :1");
                sqlf.setLong(1, queueid);
                trackingSet.setWhere(sqlf.format());
                // Only the first row with this push queue id is stopped. If none match, nothing is
                // written.
                if (trackingSet.isEmpty() == false) {
                    MboRemote tracking = trackingSet.getMbo(0);
                    tracking.setValue("STOPPED", MXServer.getMXServer().getDate());
                    trackingSet.save();
                }
            } finally {
                NotifyUtil.closeAndCleanup(trackingSet);
            }
        }
    }

    /**
     * Stop tracking push confirm.
     *
     * @param trackingId
     * @param receivedDate
     * @param sessionId
     * @param deviceId
     * @throws RemoteException
     * @throws MXException
     */
    public static void pushConfirm(long trackingId, String receivedDate, String sessionId, long deviceId) throws RemoteException, MXException {
        if (NotifyUtil.isTrackingPush()) {
            MboSetRemote trackingSet = null;
            try {
                trackingSet = MXServer.getMXServer().getMboSet("ISTRACKING", MXServer.getMXServer().getSystemUserInfo());
                final MboRemote tracking = trackingSet.getMboForUniqueId(trackingId);
                if (tracking != null) {
                    try {
                        // The client's timestamp is parsed with ISO8601Formatter. If it fails to
                        // parse, the catch stores the server time instead, and the TEST stop and
                        // DEVICEID steps inside this try are skipped.
                        tracking.setValue("PUSHRECEIVED", ISO8601Formatter.parse(receivedDate));
                        // TEST rows are the ones created by pushTest.
                        if ("TEST".equals(tracking.getString("TYPE"))) {
                            tracking.setValue("STOPPED", MXServer.getMXServer().getDate());
                        }
                        tracking.setValue("DEVICEID", deviceId);
                    } catch (ParseException e) {
                        NotifyConstants.INFORMER_LOGGER.warn("Client for session id " + sessionId + " sent an invalid timestamp: " + receivedDate + " using current time.");
                        tracking.setValue("PUSHRECEIVED", MXServer.getMXServer().getDate());
                    }
                    // The first save stores PUSHRECEIVED and any DEVICEID. STOPPED is then set for
                    // every row type.
                    trackingSet.save();

                    // now set the stop date
                    tracking.setValue("STOPPED", MXServer.getMXServer().getDate());
                    // This second save writes STOPPED separately from the first save.
                    trackingSet.save();
                }
            } finally {
                NotifyUtil.closeAndCleanup(trackingSet);
            }
        }
    }

    /**
     * Create a tracking entry specifically to test push notifications. Will only interact with the database if
     * {@link NotifyUtil#isTrackingPush()}
     *
     * @return the uniqueid of the tracking row, or -1 if tracking is disabled.
     * @throws MXException
     * @throws RemoteException
     */
    public static long pushTest() throws RemoteException, MXException {
        // -1 is returned when push tracking is off, where the other push start method returns 0.
        if (!NotifyUtil.isTrackingPush()) {
            return -1;
        }

        MboSetRemote trackingSet = null;
        try {
            trackingSet = MXServer.getMXServer().getMboSet("ISTRACKING", MXServer.getMXServer().getSystemUserInfo());
            final MboRemote tracking = trackingSet.add();
            // A TEST row carries only TYPE and PUSHSENT, with no queue, device or notify id.
            // pushConfirm recognizes it by that TYPE.
            tracking.setValue("TYPE", "TEST");
            tracking.setValue("PUSHSENT", MXServer.getMXServer().getDate());
            trackingSet.save();
            return tracking.getUniqueIDValue();
        } finally {
            NotifyUtil.closeAndCleanup(trackingSet);
        }
    }

}
