/*
 * Builds a daily performance summary for each notification profile and purges old tracking rows.
 * For every ISNOTIFY record, cronAction recomputes today, yesterday and any days since the task's
 * last run through updateStatistics. That method folds one day of ISTRACKING and ISCOMMANDHISTORY
 * rows into a single ISTRACKINGSUMMARY row, with getAverageTotalTime supplying the push latency
 * figure. After all profiles, tracking rows older than the retention period are deleted with raw
 * SQL. Errors are logged, not rethrown, and nothing runs unless init read the retention parameter.
 */
package com.vallezo.maximo.notify.util;

import com.vallezo.maximo.notify.commands.CommandUtilities;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Date;

import psdi.app.system.CrontaskParamInfo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.ConnectionKey;
import psdi.server.MXServer;
import psdi.server.SimpleCronTask;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;

public class StatsSummaryCronTask extends SimpleCronTask {
    public final static String RETENTION_PERIOD = "RetentionPeriod";
    private static CrontaskParamInfo[] params;
    /**
     * Static, so the value init reads is shared by every instance; its initial 7 is also the
     * advertised parameter default. cronAction reads the parameter again into a local of the same
     * name.
     */
    private static int retPeriod = 7;

    /**
     * Set only by init; it is false after a RemoteException there, which makes cronAction return
     * at once.
     */
    private boolean initialized = false;

    static {
        CrontaskParamInfo crtparam = null;
        params = new CrontaskParamInfo[1];
        crtparam = new CrontaskParamInfo();
        crtparam.setName(RETENTION_PERIOD);
        crtparam.setDescription("informer", "retentionPeriodStats");
        crtparam.setDefault(Integer.toString(retPeriod));
        params[0] = crtparam;
    }

    @Override
    public void init() throws MXException {
        MXLogger logger = getCronTaskLogger();
        logger.info("Initializing the Informer stats summary cron task");
        super.init();
        try {
            retPeriod = getParamAsInt(RETENTION_PERIOD);
        } catch (RemoteException e) {
            logger.error("An error occurred while reading the stats retention period; " + e.getMessage() + ", the CronTask will not run.");
            this.initialized = false;
            return;
        }
        this.initialized = true;
        logger.info("Initialized the Informer stats summary cron task");
    }

    @Override
    public void cronAction() {
        MXLogger logger = getCronTaskLogger();
        if (!this.initialized)
            return;
        logger.info("Summarizing Informer performance statistics.");
        MboSetRemote notifySet = null;
        try {
            // Read as the system user, not as the cron task's run-as user.
            notifySet = MXServer.getMXServer().getMboSet("ISNOTIFY", MXServer.getMXServer().getSystemUserInfo());
            notifySet.setFlag(MboConstants.DISCARDABLE, true);
            for (MboRemote notify = notifySet.moveFirst(); notify != null; notify = notifySet.moveNext()) {
                // Calculate for current day
                Calendar day = Calendar.getInstance();
                // Today's midnight; updateStatistics covers the span from here to the next
                // midnight.
                day.set(Calendar.HOUR_OF_DAY, 0);
                day.set(Calendar.MINUTE, 0);
                day.set(Calendar.SECOND, 0);
                day.set(Calendar.MILLISECOND, 0);
                // The profile's unique id value is the notifyid used in every query of
                // updateStatistics.
                updateStatistics(day, notify.getUniqueIDValue());
                // Calculate for previous day
                day.add(Calendar.DAY_OF_YEAR, -1);
                updateStatistics(day, notify.getUniqueIDValue());
                // Now see if we need to run this for the days prior!
                Date lastRun = getCrontaskInstance().getDate("LASTRUN");
                Calendar catchUpDay = Calendar.getInstance();
                catchUpDay.setTime(lastRun);
                catchUpDay.set(Calendar.HOUR_OF_DAY, 0);
                catchUpDay.set(Calendar.MINUTE, 0);
                catchUpDay.set(Calendar.SECOND, 0);
                catchUpDay.set(Calendar.MILLISECOND, 0);
                while (catchUpDay.before(day)) {
                    catchUpDay.add(Calendar.DAY_OF_YEAR, 1);
                    updateStatistics(catchUpDay, notify.getUniqueIDValue());
                }
            }
            // The deletion runs once after all profiles and reads the parameter afresh; with 7,
            // tracking rows started more than seven days before now are deleted.
            int retPeriod = getParamAsInt(RETENTION_PERIOD);

            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_YEAR, -1 * retPeriod);
            Statement s = null;
            ConnectionKey key = MXServer.getMXServer().getDBManager().getSystemConnectionKey();
            try {
                String date = SqlFormat.getDateFunction(c.getTime());
                String delete = "delete istracking where started < " + date;

                // The statement is closed here and again by NotifyUtil.close in finally; the
                // connection is returned through freeConnection whenever a key was obtained.
                Connection cnn = MXServer.getMXServer().getDBManager().getConnection(key);
                s = cnn.createStatement();
                s.execute(delete);
                cnn.commit();
                s.close();
            } catch (SQLException e) {
                logger.error("An error occured while purging informer statistics;" + e.getMessage());
            } finally {
                NotifyUtil.close(s);
                if (key != null) {
                    try {
                        MXServer.getMXServer().getDBManager().freeConnection(key);
                    } catch (RemoteException e) {
                        logger.error("An error occured while purging informer statistics;" + e.getMessage());
                    }
                }
            }
            logger.info("Purged expired Informer statistics.");
        } catch (MXException e) {
            logger.error("An error occured while purging informer statistics;" + e.getMessage());
        } catch (RemoteException e) {
            logger.error("An error occured while purging informer statistics;" + e.getMessage());
        } finally {
            // Closes the profile set on every exit path, including when the loop or the purge
            // throws.
            NotifyUtil.closeAndCleanup(notifySet);
        }
    }

    @Override
    public CrontaskParamInfo[] getParameters() {
        return params;
    }

    /**
     * Summarizes one profile's tracking for the calendar day containing dayStart. dayStart is set to
     * midnight in place, so the caller's Calendar changes too.
     */
    private void updateStatistics(Calendar dayStart, long notifyUid) {
        MXLogger logger = this.getCronTaskLogger();
        // A null start falls back to the current day.
        if (dayStart == null) {
            dayStart = Calendar.getInstance();
        }
        dayStart.set(Calendar.HOUR_OF_DAY, 0);
        dayStart.set(Calendar.MINUTE, 0);
        dayStart.set(Calendar.SECOND, 0);
        dayStart.set(Calendar.MILLISECOND, 0);
        // The window is the open interval between the two midnights: every query below uses strict
        // > and <, so a row stamped exactly at midnight counts for neither day.
        Calendar dayEnd = Calendar.getInstance();
        dayEnd.setTime(dayStart.getTime());
        dayEnd.add(Calendar.DAY_OF_YEAR, 1);
        try {
            // Calculate Average User Refresh time
            int userCount = 0;
            // The user refresh average uses only USER rows with a positive TOTALELAPSED. Example:
            // 1500 and 2600 ms give a total of 4100; 4100 / 2 = 2050 and 2050 / 1000 = 2, because
            // integer division truncates to whole seconds before Math.round sees the value.
            int userCountAvg = 0;
            long total = 0;
            MboSetRemote userRefreshSet = null;
            try {
                SqlFormat sqlf = new SqlFormat("started > :1 and started < :2 and type = :3 and (totalelapsed > 0 and totalelapsed is not null) and notifyid = :4");
                sqlf.setDate(1, dayStart.getTime());
                sqlf.setDate(2, dayEnd.getTime());
                sqlf.setObject(3, "ISTRACKING", "TYPE", "USER");
                sqlf.setLong(4, notifyUid);

                userRefreshSet = MXServer.getMXServer().getMboSet("ISTRACKING", MXServer.getMXServer().getSystemUserInfo());
                userRefreshSet.setFlag(MboConstants.DISCARDABLE, true);
                userRefreshSet.setWhere(sqlf.format());
                userRefreshSet.reset();
                for (MboRemote mbo = userRefreshSet.moveFirst(); mbo != null; mbo = userRefreshSet.moveNext()) {
                    total += mbo.getInt("TOTALELAPSED");
                    userCount++;
                }
            } finally {
                NotifyUtil.closeAndCleanup(userRefreshSet);
            }
            // The guard avoids a division by zero; with no rows the average stays 0.
            if (userCount > 0) {
                userCountAvg = Math.round(total / userCount / 1000);
            }
            // Calculate Average refresh time as well.
            int notifyCount = 0;
            // NOTIFY rows with a positive ELAPSEDTIME give the notification count and its average.
            // The same rows feed TOTALAVG, which counts only rows whose push latency from
            // getAverageTotalTime is positive, so the two averages can use different counts.
            int notifyCountAvg = 0;
            int totalAvg = 0;
            // total is reused across the sections and must be cleared before each one.
            total = 0;
            int totalCount = 0;
            MboSetRemote notificationSet = null;
            try {
                SqlFormat sqlf = new SqlFormat("started > :1 and started < :2 and type = :3 and (elapsedtime > 0 and elapsedtime is not null) and notifyid = :4");
                sqlf.setDate(1, dayStart.getTime());
                sqlf.setDate(2, dayEnd.getTime());
                sqlf.setObject(3, "ISTRACKING", "TYPE", "NOTIFY");
                sqlf.setLong(4, notifyUid);

                notificationSet = MXServer.getMXServer().getMboSet("ISTRACKING", MXServer.getMXServer().getSystemUserInfo());
                notificationSet.setFlag(MboConstants.DISCARDABLE, true);
                notificationSet.setWhere(sqlf.format());
                notificationSet.reset();
                for (MboRemote mbo = notificationSet.moveFirst(); mbo != null; mbo = notificationSet.moveNext()) {
                    notifyCount++;
                    total += mbo.getInt("ELAPSEDTIME");
                    int pushLatency = this.getAverageTotalTime(mbo);
                    if (pushLatency > 0) {
                        totalAvg += pushLatency;
                        totalCount++;
                    }
                }
            } finally {
                NotifyUtil.closeAndCleanup(notificationSet);
            }
            if (totalCount > 0) {
                totalAvg = Math.round(totalAvg / totalCount / 1000);
            }
            if (notifyCount > 0)
                notifyCountAvg = Math.round(total / notifyCount / 1000);
            // Calculate Average push time as well.
            int pushCount = 0;
            int pushCountAvg = 0;
            total = 0;
            MboSetRemote pushSet = null;
            try {
                // Push rows are selected only by a non-null PUSHELAPSED, with no type filter.
                SqlFormat sqlf = new SqlFormat("started > :1 and started < :2 and pushelapsed is not null and notifyid = :3");
                sqlf.setDate(1, dayStart.getTime());
                sqlf.setDate(2, dayEnd.getTime());
                sqlf.setLong(3, notifyUid);

                pushSet = MXServer.getMXServer().getMboSet("ISTRACKING", MXServer.getMXServer().getSystemUserInfo());
                pushSet.setFlag(MboConstants.DISCARDABLE, true);
                pushSet.setWhere(sqlf.format());
                pushSet.reset();
                // The step is moveFirst, not moveNext: each counted row is taken out with
                // remove(0), so the next call returns the following row, and the loop ends when
                // none remain.
                for (MboRemote mbo = pushSet.moveFirst(); mbo != null; mbo = pushSet.moveFirst()) {
                    pushCount++;
                    total += mbo.getInt("PUSHELAPSED");
                    // Be nice and clean up track statistics to remove clutter
                    pushSet.remove(0);
                }
                if (pushCount > 0)
                    pushCountAvg = Math.round(total / pushCount / 1000);
            } finally {
                NotifyUtil.closeAndCleanup(pushSet);
            }
            // Count the successfully executed commands.
            int commandCount = 0;
            MboSetRemote commandHistorySet = null;
            try {
                // Counts only commands whose inexecution equals the SUCCEEDED status value.
                SqlFormat sqlf = new SqlFormat("executiondate > :1 and executiondate <:2 and notifyid = :3 and inexecution = :4");
                sqlf.setDate(1, dayStart.getTime());
                sqlf.setDate(2, dayEnd.getTime());
                sqlf.setLong(3, notifyUid);
                sqlf.setInt(4, CommandUtilities.ExecutionStatus.SUCCEEDED.getValue());

                commandHistorySet = MXServer.getMXServer().getMboSet("ISCOMMANDHISTORY", MXServer.getMXServer().getSystemUserInfo());
                commandHistorySet.setFlag(MboConstants.DISCARDABLE, true);
                commandHistorySet.setWhere(sqlf.format());
                commandCount = commandHistorySet.count();
            } finally {
                NotifyUtil.closeAndCleanup(commandHistorySet);
            }

            // Now see if the entry already exists. Check is required in case we
            // already ran on this day.
            // One notification can have a summary for a given day.
            MboSetRemote trackingSummarySet = null;
            try {
                // This is an upsert keyed by PERIOD and NOTIFYID: an existing row for the day is
                // overwritten, so repeated runs replace the figures instead of adding rows. A new
                // row gets PERIOD here; all other fields are set below in both cases.
                SqlFormat sqlf = new SqlFormat("PERIOD = :1 and notifyid = :2");
                sqlf.setDate(1, dayStart.getTime());
                sqlf.setLong(2, notifyUid);
                // This set is not flagged DISCARDABLE; it is the one that is modified and saved.
                trackingSummarySet = MXServer.getMXServer().getMboSet("ISTRACKINGSUMMARY", MXServer.getMXServer().getSystemUserInfo());
                trackingSummarySet.setWhere(sqlf.format());
                trackingSummarySet.reset();
                MboRemote trackingSummary = null;
                if (trackingSummarySet.isEmpty()) {
                    trackingSummary = trackingSummarySet.add();
                    trackingSummary.setValue("PERIOD", dayStart.getTime());
                } else {
                    trackingSummary = trackingSummarySet.getMbo(0);
                }

                trackingSummary.setValue("PUSHCOUNT", pushCount);
                trackingSummary.setValue("PUSHAVG", pushCountAvg);
                trackingSummary.setValue("NOTIFICATIONCOUNT", notifyCount);
                trackingSummary.setValue("NOTIFICATIONAVG", notifyCountAvg);
                trackingSummary.setValue("USERREFRESHCOUNT", userCount);
                trackingSummary.setValue("USERREFRESHAVG", userCountAvg);
                trackingSummary.setValue("TOTALAVG", totalAvg);
                // UPDATED takes the server's date, not the local clock.
                trackingSummary.setValue("UPDATED", MXServer.getMXServer().getDate());
                trackingSummary.setValue("COMMANDCOUNT", commandCount);
                trackingSummary.setValue("NOTIFYID", notifyUid);
                trackingSummarySet.save();
            } finally {
                NotifyUtil.closeAndCleanup(trackingSummarySet);
            }
        } catch (RemoteException e) {
            logger.error(e);
        } catch (MXException e) {
            logger.error(e);
        }
    }

    /**
     * Calculates the average total refresh time for the push notification queue
     * records, or -1 when it cannot be determined.
     */
    private int getAverageTotalTime(MboRemote userRefreshStat) throws RemoteException, MXException {
        // The outer record must have both STARTED and STOPPED; its STARTED is the reference point
        // for every push latency.
        if (userRefreshStat == null || userRefreshStat.isNull("STARTED") || userRefreshStat.isNull("STOPPED"))
            return -1;
        Date start = userRefreshStat.getDate("STARTED");
        long totalTime = 0;
        long totalCount = 0;
        // Binds :notifyrefreshqueueid from this record, so the set holds every tracking row of the
        // same refresh queue entry.
        MboSetRemote notificationSet = userRefreshStat.getMboSet("$notifications", "ISTRACKING", "notifyrefreshqueueid = :notifyrefreshqueueid");
        notificationSet.setFlag(MboConstants.DISCARDABLE, true);
        for (MboRemote notification = notificationSet.moveFirst(); notification != null; notification = notificationSet.moveNext()) {
            // Each such row supplies the same queue id, so the identical push set is scanned once
            // per row. Example: 2 rows and pushes of 400, 500 and 600 ms give a total of 3000 over
            // 6 samples, which averages 500, the same as a single scan.
            MboSetRemote pushSet = notification.getMboSet("$pushes", "ISTRACKING", "notifyrefreshqueueid = :notifyrefreshqueueid and type = 'PUSHQUEUE' and pushreceived is not null");
            pushSet.setFlag(MboConstants.DISCARDABLE, true);
            for (MboRemote push = pushSet.moveFirst(); push != null; push = pushSet.moveNext()) {
                // Push does not store elapsed, but Received - Started
                totalTime += (push.getDate("PUSHRECEIVED").getTime() - start.getTime());
                totalCount++;
            }
        }
        // The result is in milliseconds, and the caller divides it by 1000. No qualifying pushes,
        // or a non-positive total, gives -1, which the caller skips.
        if (totalCount > 0 && totalTime > 0) {
            return Math.round(totalTime / totalCount);
        }
        return -1;
    }
}
