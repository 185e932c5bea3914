/*
 * Purges session history on a schedule: rows in issessionhistory whose active time is older than a
 * retention period in days are deleted with one SQL statement. init reads the period once and
 * decides whether the task may run at all. cronAction rereads it on every run, so a changed
 * parameter applies without a restart, and it falls back to the last good value when parsing
 * fails.
 */
package com.vallezo.maximo.notify.util;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;

import psdi.app.system.CrontaskParamInfo;
import psdi.mbo.SqlFormat;
import psdi.security.ConnectionKey;
import psdi.server.MXServer;
import psdi.server.SimpleCronTask;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;

public class SessionHistoryPurgeCronTask extends SimpleCronTask {
    private static CrontaskParamInfo[] params;
    private static final int DEFAULT_RET_PERIOD = 30;
    /**
     * Each instance keeps its own last successfully parsed value. It is also the fallback when a
     * later parse fails.
     */
    private int retPeriod = DEFAULT_RET_PERIOD;

    /**
     * Set only by init; it stays false when reading the parameter raises RemoteException, and
     * cronAction then does nothing.
     */
    private boolean initialized = false;
    public static final String RETENTION_PERIOD = "sessionRetPeriod";

    static {
        params = new CrontaskParamInfo[1];
        CrontaskParamInfo crtparam = null;
        crtparam = new CrontaskParamInfo();
        crtparam.setName(RETENTION_PERIOD);
        crtparam.setDescription("informer", RETENTION_PERIOD);
        crtparam.setDefault(Integer.toString(DEFAULT_RET_PERIOD));
        params[0] = crtparam;
    }

    @Override
    public void init() throws MXException {
        MXLogger logger = getCronTaskLogger();
        logger.info("Initializing the Informer session history purge cron task");
        super.init();
        try {
            String retentionPeriod = getParamAsString(RETENTION_PERIOD);
            try {
                // A null or non-numeric value throws here and is caught below, leaving retPeriod
                // unchanged: 30 on the first call.
                retPeriod = Integer.parseInt(retentionPeriod);
            } catch (Exception ex) {
                logger.warn("Error parsing retention period value, using default of " + retPeriod + " day" + (retPeriod > 1 ? "s" : "") + ".");
                logger.warn(ex.getMessage());
            }
        } catch (RemoteException e) {
            logger.error("An error occurred while reading the session history retention period; " + e.getMessage() + ", the CronTask will not run.");
            this.initialized = false;
            return;
        }
        this.initialized = true;
        logger.info("Initialized the Informer session history purge cron task");
    }

    @Override
    public void cronAction() {
        MXLogger logger = getCronTaskLogger();
        if (!this.initialized)
            return;
        logger.info("Purging expired Informer session history data.");
        try {
            try {
                String retentionPeriod = getParamAsString(RETENTION_PERIOD);
                retPeriod = Integer.parseInt(retentionPeriod);
            } catch (Exception e) {
                logger.warn("Error parsing retention period value, using default of " + retPeriod + " day" + (retPeriod > 1 ? "s" : "") + ".");
                logger.warn(e.getMessage());
            }

            // The cutoff is now minus retPeriod days; with 30, a run at noon deletes rows last
            // active before noon thirty days earlier.
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_YEAR, -1 * retPeriod);
            // getDateFunction renders the cutoff as a database date expression, which is
            // concatenated into the delete text.
            String date = SqlFormat.getDateFunction(c.getTime());

            Statement s = null;
            ConnectionKey key = MXServer.getMXServer().getDBManager().getSystemConnectionKey();
            try {
                String delete = "delete issessionhistory where active < " + date;

                // The connection comes from the system connection key and is committed explicitly.
                // The finally block closes the statement and returns the connection through
                // freeConnection, even after an SQLException.
                Connection cnn = MXServer.getMXServer().getDBManager().getConnection(key);
                s = cnn.createStatement();
                s.execute(delete);
                cnn.commit();
            } catch (SQLException e) {
                logger.error(e.getMessage(), e);
            } finally {
                NotifyUtil.close(s);
                if (key != null) {
                    try {
                        MXServer.getMXServer().getDBManager().freeConnection(key);
                    } catch (RemoteException e) {
                        logger.warn(e);
                    }
                }
            }
        } catch (RemoteException e) {
            logger.error("An error occured while purging session history;" + e.getMessage());
        }
    }

    @Override
    public CrontaskParamInfo[] getParameters() {
        return params;
    }
}
