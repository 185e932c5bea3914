/*
 * Scheduled purge of notification data that no longer has a valid profile or member. cronAction
 * runs as the task's run-as user. It first deletes retrieval tracking rows with a single SQL
 * statement. It then works through the MBO layer: it collects the IDs of existing ISNOTIFY
 * profiles and deletes ISNOTIFYUSER members and ISUSERNOTIFICATION rows whose profile ID is not
 * among them. Finally, profile by profile, it deletes user notifications for users who are no
 * longer members. An SQL failure in the tracking step skips all later steps.
 */
package com.vallezo.maximo.notify;

import com.vallezo.maximo.notify.util.MaximoVersion;
import com.vallezo.maximo.notify.util.MboSetIterator;
import com.vallezo.maximo.notify.util.NotifyUtil;
import com.vallezo.maximo.notify.util.StringUtils;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;

import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.ConnectionKey;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.SimpleCronTask;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;

public class NotificationCleanupCrontask extends SimpleCronTask {
    @Override
    public void cronAction() {
        MXLogger logger = getCronTaskLogger();

        try {
            // The run-as user's UserInfo supplies both the database connection key and the MBO
            // sets used below.
            UserInfo userInfo = getRunasUserInfo();
            cleanupTrackingData(userInfo);
            cleanupUserNotifications(userInfo);
            logger.info("Notification data purge operation complete");
        } catch (SQLException e) {
            logger.error("An error occurred while purging obsolete Notification data",
                         e);
            // An SQL failure is rethrown as unchecked only when the system version reports
            // handlesCronExceptions; otherwise, and for remote or Maximo errors, the run ends
            // after logging.
            if (MaximoVersion.Companion.getSystemVersion().handlesCronExceptions()) {
                throw new RuntimeException(e);
            }
        } catch (RemoteException e) {
            logger.error("An error occurred while purging obsolete Notification data",
                         e);
        } catch (MXException e) {
            logger.error("An error occurred while purging obsolete Notification data",
                         e);
        }
    }

    /**
     * Deletes retrieval tracking data of user notifications whose user no longer belongs
     * to the notification's profile.
     * @param userInfo
     */
    private void cleanupTrackingData(UserInfo userInfo) throws SQLException,
                                                               RemoteException {
        MXLogger logger = getCronTaskLogger();

        // The step runs only while tracking is enabled; otherwise no connection is taken.
        if (NotifyUtil.isTrackingRetrieval()) {
            DBManager dbManager = MXServer.getMXServer().getDBManager();
            ConnectionKey key = userInfo.getConnectionKey();
            Connection cnn = dbManager.getConnection(key);

            try {
                Statement s = cnn.createStatement();
                try {
                    // Removes tracking rows of any user notification whose notifyid has no
                    // isnotifyuser row for that same user, meaning the user is no longer a member
                    // of that profile.
                    s.execute("DELETE isretrievaltracking WHERE usernotificationid IN (SELECT usernotificationid FROM isusernotification un WHERE notifyid NOT IN (SELECT notifyid FROM isnotifyuser WHERE userid = un.userid))");
                } finally {
                    s.close();
                }

                // The delete is committed explicitly on this connection before it is freed.
                cnn.commit();
                logger.info("Catalog data purge operation complete");
            } catch (SQLException e) {
                logger.error("An error occurred while purging obsolete Catalog data",
                             e);
                throw e;
            } finally {
                // The connection is freed under the same key in every outcome, including when the
                // SQLException is rethrown.
                dbManager.freeConnection(key);
            }
        }
    }

    private void cleanupUserNotifications(UserInfo userInfo) throws RemoteException,
                                                                    MXException,
                                                                    SQLException {
        MXLogger logger = getCronTaskLogger();

        logger.debug("Identifying valid Informer Profiles");
        MboSetRemote profileSet =
            MXServer.getMXServer().getMboSet("ISNOTIFY",
                                             userInfo);
        // The profile set is only read here, so it is flagged read-only; it is walked twice and
        // closed in the finally block.
        profileSet.setFlag(MboConstants.READONLY,
                           true);

        try {
            // Identify valid profile IDs
            Collection<Long> notifyIds = new ArrayList<Long>();

            MboSetIterator profileIter = new MboSetIterator(profileSet);
            for (MboRemote profile = profileIter.moveFirst(); profile != null;
                 profile = profileIter.moveNext()) {
                notifyIds.add(profile.getLong("NOTIFYID"));
            }

            String notifyIdsCsv = StringUtils.join(notifyIds, ", ");
            // With no profiles at all, the filter 1=1 matches every row, so all members and user
            // notifications are deleted; otherwise, for example, IDs 3 and 7 give notifyid NOT IN
            // (3, 7).
            String invalidProfileFilter = notifyIds.isEmpty() ? "1=1"
                : "notifyid NOT IN (" + notifyIdsCsv + ")";
            logger.info(String.format("Identified %d valid Profiles, with IDs (%s)",
                                      notifyIds.size(), notifyIdsCsv));

            logger.debug("Deleting users associated with invalid Profiles");
            // Remove members of invalid profiles
            String invalidProfileWhere =
                new SqlFormat(invalidProfileFilter).format();
            // The same where clause serves both deletes: members go first, then user
            // notifications, and each helper returns the count that is logged.
            int membersDeleted =
                NotifyUtil.deleteIteratively(userInfo, "ISNOTIFYUSER",
                                             invalidProfileWhere);
            logger.info(String.format("Deleted %d users associated with invalid Profiles",
                                      membersDeleted));

            logger.debug("Deleting user notifications associated with invalid Profiles");
            // Remove user notifications associated with invalid profiles
            // User notifications are deleted one by one through the MBO layer, with DIRECTDELETE
            // set, rather than by a single SQL delete.
            int notificationsDeleted =
                NotifyUtil.visitMbos(userInfo, "ISUSERNOTIFICATION",
                                     invalidProfileWhere, new UserNotificationDeleter());
            logger.info(String.format("Deleted %d user notifications associated with invalid Profiles",
                                      notificationsDeleted));

            // Visit each profile and remove invalid user notifications
            profileIter = new MboSetIterator(profileSet);
            // A fresh iterator restarts at the first profile, because the first pass already moved
            // past the end.
            for (MboRemote profile = profileIter.moveFirst(); profile != null;
                 profile = profileIter.moveNext()) {
                logger.debug(String.format("Deleting user notifications associated with invalid Users of Profile %d",
                                           profile.getLong("NOTIFYID")));
                // SqlFormat binds both :notifyid markers from this profile, so the clause selects
                // its notifications whose user is absent from its own member list.
                String invalidUserWhere =
                    new SqlFormat(profile, "notifyid = :notifyid AND userid NOT IN (SELECT userid FROM isnotifyuser WHERE notifyid = :notifyid)").format();
                int invalidUserNotificationsDeleted =
                    NotifyUtil.visitMbos(userInfo, "ISUSERNOTIFICATION",
                                         invalidUserWhere,
                                         new UserNotificationDeleter());
                logger.info(String.format("Deleted %d user notifications associated with invalid users of Profile %d",
                                          invalidUserNotificationsDeleted, profile.getLong("NOTIFYID")));
            }
        } finally {
            // Runs even when a delete throws, so the profile set is always released.
            NotifyUtil.closeAndCleanup(profileSet);
        }
    }

    /**
     * Removes a user notification.
     */
    private class UserNotificationDeleter implements NotifyUtil.MboVisitor {
        @Override
        public void visit(MboRemote mbo) throws RemoteException, MXException {
            // visitMbos hands each matching row to this method in turn, and the row has
            // DIRECTDELETE set to true before delete is called.
            mbo.setValue("DIRECTDELETE", true); //$NON-NLS-1$
            mbo.delete();
        }
    }
}
