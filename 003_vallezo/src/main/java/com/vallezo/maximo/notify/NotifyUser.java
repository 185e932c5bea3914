/*
 * Keeps one user's per-record notification rows for a notification profile in step with the
 * records that user should currently be told about, and handles that user's membership in the
 * profile. refreshNotifications works out the target record IDs, either from the user's workflow
 * assignments or from the profile's query clause. It then walks those IDs alongside the user's
 * active rows, both sorted by RECORDID, to sort them into rows to create, deactivate or re-check.
 * markForRefresh only enqueues a refresh job for this user. delete removes dependent notification,
 * session and group rows, clears notificationsActive while it does so, and then queues a push for
 * each of the user's devices. sendAppLink builds an application URL from a deploy base and the
 * profile number and emails it through a communication template, creating that template when none
 * exists.
 */
package com.vallezo.maximo.notify;

import com.vallezo.maximo.notify.err.InformerEvalException;
import com.vallezo.maximo.notify.push.PushQueueManager;
import com.vallezo.maximo.notify.queue.notification.JobSpecUserRefresh;
import com.vallezo.maximo.notify.queue.notification.NotificationJobManager;
import com.vallezo.maximo.notify.util.ImmutableLongSet;
import com.vallezo.maximo.notify.util.InformerTracking;
import com.vallezo.maximo.notify.util.LongAccumulator;
import com.vallezo.maximo.notify.util.MboMutator;
import com.vallezo.maximo.notify.util.MboUtil;
import com.vallezo.maximo.notify.util.NotifyConstants;
import com.vallezo.maximo.notify.util.NotifyUtil;
import com.vallezo.maximo.notify.util.db.DataUtils;
import com.vallezo.maximo.notify.xml.NotifyXMLUtils;

import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;

import javax.mail.MessagingException;

import org.jetbrains.annotations.NotNull;

import psdi.app.signature.MaxUserRemote;
import psdi.common.commtmplt.CommTemplateRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Business object for one user's subscription to an ISNOTIFY profile; NOTIFYID and USERID link it
 * to that profile's per-record ISUSERNOTIFICATION rows.
 */
public class NotifyUser extends Mbo implements NotifyUserRemote {
    private static final long serialVersionUID = 5652705219773485215L;
    private static int commitBatchSize = 100;

    /**
     * Shared singleton job manager; markForRefresh hands its refresh jobs to it rather than
     * refreshing inline.
     */
    private final NotificationJobManager notificationJobManager =
            NotificationJobManager.INSTANCE;
    /**
     * True except while delete is running, from just after super.delete until its finally block;
     * isNotificationsActive exposes it.
     */
    private boolean notificationsActive = true;

    /**
     * Standard constructor.
     *
     * @param ms
     * @throws RemoteException
     */
    public NotifyUser(MboSet ms) throws RemoteException {
        super(ms);
    }

    /** {@inheritDoc} */
    @Override
    public void add() throws RemoteException, MXException {
        // The owner check runs before super.add, so a rejected add creates no row; NOTIFYID can
        // only be copied from an ISNOTIFY owner.
        MboRemote owner = getOwner();
        if (owner == null || !owner.getName().equals("ISNOTIFY")) {
            throw new MXApplicationException("informer", "onlyAddedFromNotify");
        }
        super.add();
        setValue("NOTIFYID", owner.getString("NOTIFYID"));
        setValue("CREATEDATE", MXServer.getMXServer().getDate());
    }

    /** {@inheritDoc} */
    @Override
    public void init() throws MXException {
        super.init();
        // USERID stays editable only on new rows; once saved, the record stays bound to the same
        // user.
        if (!toBeAdded()) {
            setFieldFlag("USERID", MboConstants.READONLY, true);
        }
    }

    /**
     * Handle the delete of NotifyUser records; this means we want to delete the
     * UserNotifications for the user for this notification.
     *
     * @throws RemoteException
     * @throws MXException
     * @param flag
     */
    @Override
    public void delete(final long flag) throws RemoteException, MXException {
        try {
            // The record is marked deleted first; if that throws, the finally block still queues
            // pushes and restores the flag.
            super.delete(flag);

            // Cleared before the cascade so isNotificationsActive reports false while the
            // dependent rows below are being removed.
            notificationsActive = false;

            // Matches every ISUSERNOTIFICATION row for this user and profile, active or not, so
            // inactive rows are deleted too.
            SqlFormat sqlf =
                    new SqlFormat("userid = :1 and notifyid = :2");
            sqlf.setObject(1, "ISUSERNOTIFICATION",
                    "USERID", getString("USERID"));
            sqlf.setLong(2, getLong("NOTIFYID"));

            // Runs as the system user, so the user's own security settings do not limit which
            // notification rows are found and deleted.
            MboUtil.visitMbosWithRetry(MXServer.getMXServer().getSystemUserInfo(),
                    "ISUSERNOTIFICATION",
                    sqlf.format(), new NotifyUtil.MboVisitor() {
                        @Override
                        public void visit(@NotNull MboRemote userNotification) throws RemoteException, MXException {
                            // DIRECTDELETE is set on each row before deleting it with the same
                            // flag that was passed to this delete.
                            userNotification.setValue("DIRECTDELETE", true);
                            userNotification
                                    .delete(flag);
                        }
                    }, 5);

            // remove this userid from the session table
            getMboSet("SESSION").deleteAll(flag);

            // remove this user from any associated groups
            getMboSet("$isnotifygroupuser", "ISNOTIFYGROUPUSER", "notifyuserid = :notifyuserid and notifygroupid in (" + "select notifygroupid from isnotifygroup where notifyid = :notifyid)")
                    .deleteAll(flag);

        } finally {
            // Runs even when the cascade fails; sendPushMessage does nothing if the profile has no
            // NOTIFYNUM.
            sendPushMessage();

            // Always restored, so a failed delete does not leave the record reporting inactive.
            notificationsActive = true;
        }
    }

    /**
     * When a user undeletes, we do not want to restore the associated
     * notifications.
     */
    @Override
    public void undelete() throws MXException, RemoteException {
        // first we undelete the user record
        super.undelete();

        // then we undelete any associated groups
        getMboSet("$isnotifygroupuser",
                "ISNOTIFYGROUPUSER",
                "notifyuserid = :notifyuserid and notifygroupid in (select "
                        + "notifygroupid from isnotifygroup where notifyid = "
                        + ":notifyid)").undeleteAll();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isNotificationsActive() throws RemoteException {
        return notificationsActive;
    }

    /**
     * Do the actual work of refreshing these notifications.
     *
     * @return {@literal true} if changes were made to the user's
     *         notifications, {@literal false} otherwise
     *
     * @throws MXException
     * @throws RemoteException
     */
    @Override
    public boolean refreshNotifications(long refreshQueueId)
            throws MXException, RemoteException {
        if (NotifyConstants.INFORMER_LOGGER.isDebugEnabled()) {
            NotifyConstants.INFORMER_LOGGER.debug("Refreshing notifications for user " + getString("USERID"));
        }
        // Takes the first MAXUSER row; getMbo(0) returns null when the relationship finds none.
        final MaxUserRemote maxUser =
                (MaxUserRemote) getMboSet("MAXUSER").getMbo(0);
        // Missing or inactive users return false before any row is read or changed, so their
        // existing notifications are left exactly as they were.
        if (maxUser == null) {
            if (NotifyConstants.INFORMER_LOGGER.isDebugEnabled()) {
                NotifyConstants.INFORMER_LOGGER.debug("Cannot get a MAXUSER for user " + getString("USERID") + ", exiting.");
            }
            return false; // no user found to notify then
        }
        if (!maxUser.isActive()) {
            if (NotifyConstants.INFORMER_LOGGER.isDebugEnabled()) {
                NotifyConstants.INFORMER_LOGGER.debug("Skipping Notification refresh for INACTIVE user " + getString("USERID"));
            }
            return false; // no inactive users
        }
        // Start time for the debug timing logged at the end; the timing covers only users that
        // passed the checks above.
        long start = System.currentTimeMillis();

        final long notifyId = getLong("NOTIFYID");
        String notifyNum = getString("NOTIFY.NOTIFYNUM");
        final String userId = getString("USERID");
        String mainObjectName = getString("NOTIFY.MAINNOTIFYOBJECT.OBJECTNAME");
        // A profile with no CLAUSENAME is treated as workflow-driven; otherwise the profile's
        // query decides the targets.
        final boolean isWorkflow = isNull("NOTIFY.CLAUSENAME");
        final MXServer mxServer = MXServer.getMXServer();
        // System credentials are used for all ISUSERNOTIFICATION reads and writes below; only the
        // query branch evaluates as the user.
        final UserInfo sysUserInfo = mxServer.getSystemUserInfo();

        // The merge below relies on asArray returning IDs in ascending order, to match the
        // RECORDID ASC query.
        final ImmutableLongSet targetSet;

        // First compute the RECORDIDs that the user intends to be notified
        // about
        try {
            if (isWorkflow) {
                // For workflows we count all MAIN NOTIFY OBJECTS to which that
                // user has an assignment as the TARGETSET of this Notification.
                MboSetRemote wfAssignmentsSet = getMboSet("NOTIFY.WFASSIGNMENT");
                // Limits the profile's WFASSIGNMENT relationship to assignments whose assigncode
                // is the person linked to this user ID.
                final SqlFormat sqlf =
                        new SqlFormat("assigncode in (select personid from " +
                                "maxuser where userid = :1)");
                sqlf.setObject(1, "MAXUSER", "USERID", userId);
                wfAssignmentsSet.setWhere(sqlf.format());
                // getCompleteWhere includes the relationship's own restriction as well as the
                // where set above; the distinct OWNERID values become the target record IDs.
                targetSet = DataUtils.collectUniqueLongsByMbo(sysUserInfo,
                        "WFASSIGNMENT",
                        "OWNERID",
                        wfAssignmentsSet.getCompleteWhere());
            } else {
                // for non-workflows, we execute the query clause
                String cachedClause =
                        NotificationEventListenerManager.getClause(notifyId);
                // A clause cached for this profile takes precedence over the stored
                // NOTIFY.QUERY.CLAUSE.
                String mainObjectWhereClause = cachedClause != null ?
                        cachedClause : getString("NOTIFY.QUERY.CLAUSE");
                // The query is evaluated with this user's own UserInfo, so the targets are the
                // records the clause yields for that user.
                UserInfo thisUserInfo = NotifyUtil.getLocalUserInfo(userId);

                targetSet = MboUtil.collectUniqueIds(thisUserInfo, mainObjectName, mainObjectWhereClause);
            }
        } catch (SQLException e) {
            // Wraps the SQL failure with the profile number and user ID; no rows have been changed
            // at this point.
            throw new InformerEvalException(
                    "UserRefresh(" + notifyNum + ", " + userId + ")",
                    "Failed to determine user's intended set of " +
                            mainObjectName + " for Notifications", e);
        }

        final Iterator<Long> recordIdsToAdd;
        final ImmutableLongSet userNotificationsToRefresh;
        final ImmutableLongSet userNotificationsToRemove;

        try {
            final LongAccumulator recordIdsToAddAccumulator =
                    new LongAccumulator(100);
            final ImmutableLongSet.Builder userNotificationsToRefreshAccumulator =
                    new ImmutableLongSet.Builder(100);
            final ImmutableLongSet.Builder userNotificationsToRemoveAccumulator =
                    new ImmutableLongSet.Builder(100);

            // Only active rows take part in the merge. A record that was deactivated earlier and
            // is back in the target set gets a new row rather than being reactivated.
            SqlFormat sqlf =
                    new SqlFormat("notifyid = :1 AND userid = :2 AND active = 1");
            sqlf.setLong(1, notifyId);
            sqlf.setObject(2, "ISUSERNOTIFICATION",
                    "USERID", userId);


            // The handler returns nothing useful; all results go into the three accumulators
            // captured from the enclosing scope.
            DataUtils.queryByMbo(
                    sysUserInfo,
                    "ISUSERNOTIFICATION",
                    new String[]{"USERNOTIFICATIONID",
                            "RECORDID"},
                    sqlf.format(),
                    "RECORDID ASC",
                    new DataUtils.ResultSetHandler<ImmutableLongSet>() {
                        @Override
                        public ImmutableLongSet useResultSet(@NotNull ResultSet rs)
                                throws RemoteException, MXException, SQLException {
                            int idxNotificationId =
                                    rs.findColumn("USERNOTIFICATIONID");
                            int idxRecordId = rs.findColumn("RECORDID");

                            long[] orderedTargetRecordidArr = targetSet.asArray();

                            // Walk through the table and the targetSet
                            // simultaneously, which are both ordered by
                            // recordId.
                            // First handle creation of new records, when they
                            // are found in the targetSet but not in the
                            // existing UserNotificationSet.
                            int i = 0;
                            // Example: targets [3,5,9] and table rows with RECORDID 5 and 7. Row 5
                            // first queues 3 for adding, then matches 5 and queues it for refresh.
                            // Row 7 matches nothing and is queued for removal, and the tail loop
                            // adds 9.
                            while (rs.next()) {
                                long recordId = rs.getLong(idxRecordId);
                                // Every target smaller than the current row's RECORDID has no row
                                // of its own, so it is queued for creation.
                                while (i < orderedTargetRecordidArr.length &&
                                        orderedTargetRecordidArr[i] < recordId) {
                                    recordIdsToAddAccumulator
                                            .add(orderedTargetRecordidArr[i++]);
                                }
                                // If two active rows share a RECORDID, the second finds the cursor
                                // already past that ID and is queued for removal, so only one row
                                // per record survives.
                                if (i < orderedTargetRecordidArr.length &&
                                        orderedTargetRecordidArr[i] == recordId) {
                                    // this record is both in the table and in
                                    // the targetSet - we need to refresh i.e.
                                    //  check content hash
                                    long userNotificationId = rs.getLong(idxNotificationId);
                                    userNotificationsToRefreshAccumulator.add(userNotificationId);

                                    // advance the targetSet cursor position for
                                    // the next iteration
                                    i++;
                                } else {
                                    // This UserNotification was not found in
                                    // orderedTargetRecordidArr - we deactivate it.
                                    long userNotificationId = rs.getLong(idxNotificationId);
                                    // A table row whose RECORDID is not in the target set is
                                    // queued to be deactivated, not deleted.
                                    userNotificationsToRemoveAccumulator.add(userNotificationId);
                                }
                            }

                            // Targets larger than the last row's RECORDID, or every target when
                            // the user has no active rows, still need rows created.
                            while (i < orderedTargetRecordidArr.length) {
                                recordIdsToAddAccumulator.add(orderedTargetRecordidArr[i++]);
                            }
                            return null; // dummy value, just use result processor to have access to ResultSet
                        }
                    });

            // The sets are final only once the query has returned, so every create, deactivate and
            // refresh below happens after the ResultSet is closed.
            recordIdsToAdd = recordIdsToAddAccumulator.flushToIterator();
            userNotificationsToRefresh = userNotificationsToRefreshAccumulator.build();
            userNotificationsToRemove = userNotificationsToRemoveAccumulator.build();

        } catch (SQLException e) {
            throw new InformerEvalException(
                    "UserRefresh(" + notifyNum + ", " + userId + ")",
                    "Failed to determine user's current set of " + mainObjectName +
                            " Notifications", e);
        }

        boolean changesWereMade = false;

        // One timestamp is shared as LASTUPDATE by every row this refresh creates or deactivates.
        final Date now = mxServer.getDate();

        while (recordIdsToAdd.hasNext()) {
            final Long recordId = recordIdsToAdd.next();

            // Each new row gets its own set and save, so it commits on its own. If one record
            // fails, the rows already saved stay, and the remaining adds, removals and refreshes
            // are skipped.
            MboSetRemote userNotificationSet =
                    mxServer.getMboSet("ISUSERNOTIFICATION", sysUserInfo);

            try {
                // Added without access checks. HASH stores the record's current content hash,
                // which later refreshes can compare against.
                new MboMutator(userNotificationSet.add(MboConstants.NOACCESSCHECK))
                        .setValue("USERID", userId)
                        .setValue("OBJECTNAME", mainObjectName)
                        .setValue("LASTUPDATE", now)
                        .setValue("NOTIFYID", notifyId)
                        .setValue("RECORDID", recordId.longValue())
                        .setValue("ACTIVE", true)
                        .setValue("REFRESHED", true)
                        .setValue("HASH",
                                NotifyXMLUtils.getNotificationContentHash(
                                        sysUserInfo, notifyId, recordId.longValue()));

                userNotificationSet.save();

                // Set only after the save succeeds; a failed save throws below instead.
                changesWereMade = true;

                if (NotifyConstants.INFORMER_NRQP_LOGGER.isDebugEnabled()) {
                    NotifyConstants.INFORMER_NRQP_LOGGER.debug(
                            String.format(
                                    "For %s's user %s, a Notification for %s %d was created",
                                    notifyNum, userId, mainObjectName,
                                    recordId));
                }

            } catch (Exception e) {
                // The identifying tuple goes both into the error log and into the application
                // exception raised to the caller.
                String notificationTuple =
                        String.format("(profile %s, user %s, %s %d)",
                                notifyNum, userId, mainObjectName,
                                recordId);

                NotifyConstants.INFORMER_NRQP_LOGGER.error(
                        String.format("Notification %s could not be created",
                                notificationTuple), e);

                // rethrow as an application exception
                throw new MXApplicationException("informer","evalError",
                        new String[] {notificationTuple, e.getMessage()}, e);
            } finally {
                // The set is closed for success and failure alike.
                NotifyUtil.closeAndCleanup(userNotificationSet);
            }
        }

        if (!userNotificationsToRemove.isEmpty()) {
            // The removal rows are loaded by ID as the system user. The count that comes back
            // decides whether the removals count as a change.
            int numChanged = MboUtil.visitMbosWithRetry(sysUserInfo, "ISUSERNOTIFICATION",
                    userNotificationsToRemove, new NotifyUtil.MboVisitor() {
                        @Override
                        public void visit(@NotNull MboRemote userNotification) throws RemoteException, MXException {
                            // Rows are deactivated rather than deleted, which keeps them visible
                            // as history with REFRESHED set.
                            userNotification.setValue("ACTIVE", false, MboConstants.NOACCESSCHECK);
                            userNotification.setValue("LASTUPDATE", now, MboConstants.NOACCESSCHECK);
                            userNotification.setValue("REFRESHED", true);

                            // make sure all uploaded files are cleaned up
                            userNotification.getMboSet("$filefragment", "ISFILEFRAGMENT", "usernotificationid = :usernotificationid").deleteAll();

                            // RECORDID is read from the row itself, because the removal set holds
                            // only USERNOTIFICATIONID values.
                            if (NotifyConstants.INFORMER_LOGGER.isDebugEnabled()) {
                                NotifyConstants.INFORMER_LOGGER.debug(
                                        String.format(
                                                "%s %d for Profile %s marked inactive for user %s",
                                                mainObjectName,
                                                userNotification.getLong("RECORDID"),
                                                notifyNum,
                                                userId));
                            }
                        }
                    }, 3);

            // Any deactivated row makes the refresh report a change.
            changesWereMade |= 0 < numChanged;
        }
        // outside of JDBC ResultSet closure, now refresh the rest
        if (!userNotificationsToRefresh.isEmpty()) {
            // markForRefresh is given the caller's refreshQueueId. Its result is ignored, so
            // re-checking existing rows never makes this method return true.
            MboUtil.visitMbosWithRetry(sysUserInfo, "ISUSERNOTIFICATION",
                    userNotificationsToRefresh, new NotifyUtil.MboVisitor() {
                        @Override
                        public void visit(@NotNull MboRemote userNotification) throws RemoteException, MXException {
                            ((UserNotificationRemote) userNotification).markForRefresh(refreshQueueId);
                        }
                    }, 3);
        }

        if (NotifyConstants.INFORMER_LOGGER.isDebugEnabled()) {
            long total = System.currentTimeMillis() - start;
            NotifyConstants.INFORMER_LOGGER.debug(
                    "Total refresh time for " + userId + " was " + total +
                            "ms");
        }

        // True only when at least one row was created or deactivated.
        return changesWereMade;
    }

    /** {@inheritDoc} */
    @Override
    public void markForRefresh()
            throws RemoteException, MXException {
        long notifyId = getLong("NOTIFYID");
        // This record's unique ID, together with the profile ID, identifies which user the queued
        // job should refresh.
        long notifyUserId = getUniqueIDValue();
        Long newJobId = notificationJobManager.enqueue(new JobSpecUserRefresh(notifyId, notifyUserId));
        // if the job has been enqueued, track it
        if (newJobId != null) {
            // The new job ID is recorded against this record and the profile.
            InformerTracking.notificationUserAdd(this, newJobId, notifyId);
        }
    }

    @Override
    public void sendPushMessage() throws RemoteException, MXException {
        // Delegates with -1L in place of a queue ID.
        sendPushMessage(-1L);
    }

    @Override
    public void sendPushMessage(long queueid)
            throws RemoteException, MXException {
        // Without a profile number there is no key to queue the push under, so nothing is queued.
        if (isNull("NOTIFY.NOTIFYNUM")) {
            return;
        }

        MboSetRemote pushDeviceSet = null;

        // tickle push queue to push notification through
        try {
            pushDeviceSet = getMboSet("PUSHDEVICE");
            // Reset so the device list is re-read instead of using rows this set already holds.
            pushDeviceSet.reset();

            for (MboRemote device = pushDeviceSet.moveFirst();
                 device != null; device = pushDeviceSet.moveNext()) {
                // Queues one item per device, keyed by the device's unique ID and the profile
                // number.
                PushQueueManager.getInstance().addQueuedItemForNotification(
                        device.getUniqueIDValue(), getString("NOTIFY.NOTIFYNUM"));
            }
        } finally {
            // The device set is closed even if queuing fails partway.
            NotifyUtil.closeAndCleanup(pushDeviceSet);
        }
    }

    /**
     * Send the application link. Use the default deploy URL.
     *
     * @throws MXException
     * @throws RemoteException
     */
    public void sendAppLink()
            throws MXException, RemoteException {
        // The base URL comes from a server property; a missing or blank value is rejected by the
        // overload.
        sendAppLink(
                MXServer.getMXServer().getProperty("informer.system.deploy.url"));
    }

    /**
     * Send the deployment link by email to the user associated with this Mbo.
     * Must be owned by an ISNOTIFY Mbo.
     *
     * @param deployURL The application URL for the Informer application
     *
     * @throws MXException
     * @throws RemoteException
     */
    @Override
    public void sendAppLink(String deployURL)
            throws MXException, RemoteException {
        MboSetRemote commSet = null;
        // Validation runs in this order: deploy URL, owner type, then at least one APPDEPLOY row.
        // All checks happen before any value is set or mail is built.
        if ((deployURL == null || deployURL.trim().length() == 0)) {
            throw new MXApplicationException("informer", "appLinkNoDeployURL");
        }
        MboRemote owner = getOwner();
        // Unlike add, which needs the owner's name to be ISNOTIFY exactly, this accepts any owner
        // based on ISNOTIFY.
        if (owner == null || !owner.isBasedOn("ISNOTIFY")) {
            throw new MXApplicationException("informer", "appLinkOwnerNotNotify");
        }
        MboSetRemote apdSet = owner.getMboSet("APPDEPLOY");
        if (apdSet.count() < 1) {
            throw new MXApplicationException("informer", "noAppsInstalled");
        }
        // Add appropriate ending to the deployment URL
        if (!deployURL.endsWith("/")) {
            deployURL = deployURL + "/";
        }
        deployURL =
                deployURL + owner.getString("NOTIFYNUM").toLowerCase();
        // Stored on this record so the template's :applinkurl placeholder resolves to this URL.
        setValue("APPLINKURL", deployURL);

        try {
            // Get the email communication template for sending the application link
            String commTemplate =
                    MXServer.getMXServer().getProperty( /*NOTRANS*/
                            "informer.deploy.commtemplate");
            // A missing or blank property falls back to the INFORMER template ID.
            if (commTemplate == null || commTemplate.trim().length() == 0) {
                commTemplate = "INFORMER";
            }

            commSet = MXServer.getMXServer()
                    .getMboSet("COMMTEMPLATE",
                            MXServer.getMXServer().getSystemUserInfo());
            SqlFormat sqlf = new SqlFormat("templateid = :1");
            sqlf.setObject(1, "COMMTEMPLATE", "TEMPLATEID",
                    commTemplate);
            // The template is looked up by ID as the system user; reset runs the query with the
            // new where.
            commSet.setWhere(sqlf.format());
            commSet.reset();

            CommTemplateRemote comm = null;
            // An existing template is used as is. Otherwise a default one is created and saved
            // straight away, so later calls find it.
            if (!commSet.isEmpty()) {
                comm = (CommTemplateRemote) commSet.getMbo(0);
            } else {
                // Utility for creating communication template entry.
                comm = (CommTemplateRemote) commSet.add();
                comm.setValue("TEMPLATEID", commTemplate);
                comm.setValue("DESCRIPTION",
                        "Informer application link template");
                // The template's object is ISNOTIFYUSER, so placeholders such as
                // :notify.description resolve against this record.
                comm.setValue("OBJECTNAME", "ISNOTIFYUSER");
                comm.setValue("SENDFROM",
                        MXServer.getMXServer().getProperty( /*NOTRANS*/
                                "mxe.adminEmail"));
                comm.setValue("SUBJECT", /*NOTRANS*/
                        ":notify.description application download link.");
                comm.setValue("MESSAGE", /*NOTRANS*/
                        "<div>Please find the download link for the " +
                                ":notify.description application below." +
                                "</div><div>\n</div><br/>" +
                                "<div>To install click <a href=\":applinkurl\""
                                + " target=\"_self\">here</a>." +
                                "</div><!-- RICH TEXT -->");
                comm.setValue("STATUS", /*NOTRANS*/
                        "ACTIVE", MboConstants.NOACCESSCHECK);
                commSet.save();
            }

            // Existing templates must also be based on ISNOTIFYUSER, since every placeholder below
            // is resolved against this record.
            if (!"ISNOTIFYUSER".equals(comm.getString("OBJECTNAME"))) {
                throw new MXApplicationException("informer",
                        "commMustBeNotifyUser");
            }

            // Get recipients
            String to = comm.convertSendTo("COMMTMPLT_TO", this);
            String cc = comm.convertSendTo("COMMTMPLT_CC", this);
            String bcc = comm.convertSendTo("COMMTMPLT_BCC", this);

            // Add the person's email
            if ((to != null) && (to.trim().length() != 0)) {
                // The user's primary email is always added; when the template gives a TO list, it
                // is appended to that list.
                to += "," + getString("MAXUSER.PERSON.PRIMARYEMAIL");
            } else {
                to = getString("MAXUSER.PERSON.PRIMARYEMAIL");
            }
            // If neither the template nor the user's person record gives an address, no mail is
            // sent and an error names the user.
            if (to == null || to.trim().length() == 0) {
                String[] args = {getString("USERID")};
                throw new MXApplicationException("informer", "userNoemail",
                        args);
            }

            // Sender, subject and body are each resolved against this record. Unresolved
            // placeholders are ignored rather than treated as errors.
            SqlFormat sqf = new SqlFormat(this,
                    comm.getString("SENDFROM"));
            sqf.setIgnoreUnresolved(true);
            String sendFrom = sqf.resolveContent();

            sqf = new SqlFormat(this,
                    comm.getString("SUBJECT"));
            sqf.setIgnoreUnresolved(true);
            String subject = sqf.resolveContent();

            sqf = new SqlFormat(this,
                    comm.getString("MESSAGE"));
            sqf.setIgnoreUnresolved(true);
            String message = sqf.resolveContent();

            // CRLF is appended only to a non-empty body.
            if (message.length() > 0) {
                message += "\r\n";
            }

            MXServer.sendEMail(to, cc, bcc, sendFrom, subject, message,
                    comm.getString("REPLYTO"), null, null);

        } catch (MessagingException e) {
            // Mail failures are logged and rethrown as an application error carrying the messaging
            // error text. APPLINKURL has already been set on this record by then.
            NotifyConstants.INFORMER_LOGGER.error("Error sending application link.", e);
            String[] args = {e.getMessage()};
            throw new MXApplicationException("informer", "messageError",
                    args);
        } finally {
            // The template set is closed whether or not sending succeeded.
            NotifyUtil.closeAndCleanup(commSet);
        }
    }

    /** Do some validation on adding NotifyUsers */
    @Override
    protected void save() throws MXException, RemoteException {
        if (toBeAdded()) {
            // The user count is enforced only when the record is new, and before super.save, so a
            // rejected add is never written.
            NotifyUserSet.Companion.enforceUserCount(getThisMboSet());
        }

        super.save();
    }
}
