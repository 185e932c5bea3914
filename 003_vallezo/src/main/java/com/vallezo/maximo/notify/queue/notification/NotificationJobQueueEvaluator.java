/*
 * Carries out one claimed notification-queue job, choosing one of three handlers by job type. An
 * expansion job fans out: each enabled ISNOTIFYUSER row of the notification becomes a new
 * user-refresh job on the shared job manager. A user-refresh job refreshes one notify user and
 * sends a push message only when that refresh reports a change. Any other job recomputes the
 * content hash for a notification and record pair, then updates and pushes every active user
 * notification whose stored hash differs, and stops tracking for that job afterwards.
 */
package com.vallezo.maximo.notify.queue.notification;

import com.vallezo.maximo.notify.NotifyUserRemote;
import com.vallezo.maximo.notify.UserNotificationRemote;
import com.vallezo.maximo.notify.err.NoSuchRecordException;
import com.vallezo.maximo.notify.util.ImmutableLongSet;
import com.vallezo.maximo.notify.util.InformerTracking;
import com.vallezo.maximo.notify.util.MboInterface;
import com.vallezo.maximo.notify.util.MboMutator;
import com.vallezo.maximo.notify.util.MboUtil;
import com.vallezo.maximo.notify.util.NotifyUtil;
import com.vallezo.maximo.notify.xml.NotifyXMLUtils;

import java.rmi.RemoteException;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;

/**
 * This handles the evaluation of all the job types in the notification job queue.
 */
public class NotificationJobQueueEvaluator {
  /**
   * Only its user info is used, for the expansion query.
   */
  private final MboInterface mbos;
  private final NotificationJobManager jobManager = NotificationJobManager.INSTANCE;
  // This is used only for logging
  private final MXLogger logger;
  /**
   * Log prefix naming the processor that runs this evaluator.
   */
  @NotNull private final String name;
  public NotificationJobQueueEvaluator( @NotNull final MboInterface mbos, @NotNull final MXLogger logger, @NotNull final String name) {
    this.mbos = mbos;
    this.logger = logger;
    this.name = name;
  }

  /**
   * A user-refresh job passes its record id as the notify user id; both refresh branches throw
   * before doing any work when the record id is null, while expansion needs only the notify id.
   */
  public void evaluate(@NotNull NotificationJob notificationJob) throws RemoteException, MXException {
    if (notificationJob.getJobType() == NotificationJob.NotificationJobType.USEREXPAND) {
      processUserExpandQueueRecord(notificationJob.getNotifyId());
    } else if (notificationJob.getJobType() == NotificationJob.NotificationJobType.USERREFRESH) {
      //noinspection ConstantConditions
      if (notificationJob.getRecordId() == null) { throw new NullPointerException("RecordId is null");}
      processUserRefreshQueueRecord(notificationJob.getJobId(), notificationJob.getRecordId() );
    } else {
      //noinspection ConstantConditions
      if (notificationJob.getRecordId() == null) { throw new NullPointerException("RecordId is null");}
      processNotificationRefreshQueueRecord(notificationJob.getJobId(), notificationJob.getNotifyId(), notificationJob.getRecordId());
    }
  }

  private void processUserExpandQueueRecord(long notifyId) throws RemoteException, MXException {
    // Disabled notify users are left out of the expansion.
    final SqlFormat sqlf = new SqlFormat("notifyid = :1 and disabled=0");
    sqlf.setLong(1,notifyId);
    // Ids come back as a set, so each user is queued once; for example, users 5 and 7 give two
    // refresh jobs, (notifyId, 5) and (notifyId, 7), and an empty set queues nothing.
    ImmutableLongSet notifyUserIds = MboUtil.collectUniqueIds(
        mbos.getUserInfo(),
        "ISNOTIFYUSER",
        sqlf.format()
    );
    for (Long notifyUserId : notifyUserIds) {
      jobManager.enqueue(new JobSpecUserRefresh(notifyId, notifyUserId));
    }
  }

  private void processUserRefreshQueueRecord(final long refreshQueueId, final long notifyUserId) throws RemoteException, MXException {
    if (logger.isDebugEnabled()) { logger.debug(name + ": Starting user refresh for user with id " + notifyUserId); }
    // Runs under the server's system user info rather than the one held in mbos.
    final UserInfo userInfo = MXServer.getMXServer().getSystemUserInfo();
    MboUtil.visitSingleMbo(userInfo, "ISNOTIFYUSER", notifyUserId, new NotifyUtil.MboVisitor() {
      public void visit(@NotNull final MboRemote mbo) throws RemoteException, MXException {
        final NotifyUserRemote user = (NotifyUserRemote) mbo;
        // A push is sent only when refreshNotifications returns true.
        if (user.refreshNotifications(refreshQueueId)) {
          user.sendPushMessage(refreshQueueId);
        }
      }
    });

    // The user has been refreshed, so tracking for this job can stop.
    InformerTracking.notificationStop(refreshQueueId);
    if (logger.isDebugEnabled()) { logger.debug(String.format("%s: Completed user refresh for user with id %d", name, notifyUserId)); }
  }

  private void processNotificationRefreshQueueRecord(
      final long refreshQueueId,
      final long notifyId,
      final long recordId
  )
    throws RemoteException, MXException {
    final UserInfo userInfo = MXServer.getMXServer().getSystemUserInfo();

    if (logger.isDebugEnabled()) { logger.debug(String.format("%s: Evaluating (notifyid=%d, recordid=%d) for data updates", name, notifyId, recordId)); }
    try {
      // Hash of the record's current content; a NoSuchRecordException thrown here or later is
      // caught below.
      final String hash = NotifyXMLUtils.getNotificationContentHash(userInfo, notifyId, recordId);
      // All active user notifications with an outdated hash are refreshed together
      final SqlFormat sqlf = new SqlFormat("notifyid = :1 AND recordid = :2 AND active = 1 AND hash <> :3");
      sqlf.setLong(1, notifyId);
      sqlf.setLong(2, recordId);
      // The hash is bound with the HASH attribute's type from ISUSERNOTIFICATION, so rows whose
      // stored hash already matches are excluded.
      sqlf.setObject(3, "ISUSERNOTIFICATION", "HASH", hash);
      // Refresh all the records
      final Date updateDate = MXServer.getMXServer().getDate();
      // The visitor count is only logged; for example, three stale rows give updates = 3.
      final int updates = MboUtil.visitMbos(userInfo, "ISUSERNOTIFICATION", sqlf.format(), new NotifyUtil.MboVisitor() {
        public void visit(@NotNull final MboRemote mbo) throws RemoteException, MXException {
          if (logger.isInfoEnabled()) {logger.info(String.format("%s: Recording update for user notification %d (notifyid %d, recordId %d) for user %s", name, mbo.getUniqueIDValue(), notifyId, recordId, mbo.getString("USERID")));}
          // Every row in this pass gets the same updateDate, and storing the new hash keeps a
          // rerun for unchanged content from matching these rows again; NOACCESSCHECK skips access
          // checks on the writes.
          new MboMutator(mbo, MboConstants.NOACCESSCHECK).setValue("LASTUPDATE", updateDate).setValue("HASH", hash).setValue("REFRESHED", true);
          // Push the update out for this user notification
          ((UserNotificationRemote) mbo).sendPushMessage(refreshQueueId);
        }
      });
      if (logger.isDebugEnabled()) { logger.debug(String.format("%s: Processed update for notifyid %d, recordid %d for %d users", name, notifyId, recordId, updates)); }
    } catch (final NoSuchRecordException e) {
      // A missing record ends the job normally, so the caller reports it as completed rather than
      // failed.
      logger.info("Record was not found. Presuming that this job is just stale, and concluding it as no-op", e);
    }
    // Reached both when rows were updated and when the record was missing; any other exception
    // skips it.
    InformerTracking.notificationStop(refreshQueueId, notifyId, recordId);
  }

}
