/*
 * Runs as a cron task that deletes ISSESSION rows whose expiry is before the server's current
 * date, then removes rows in three child tables that no longer have a parent. The steps run in
 * order and use one connection opened with the run-as user's key. Page rows are checked against
 * catalogs only after orphaned catalogs are gone, so one run clears the whole chain left by an
 * expired session. SQL and remote errors are logged, not rethrown, which skips the remaining
 * steps.
 */
package com.vallezo.maximo.notify.security;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import psdi.app.system.CrontaskParamInfo;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.SimpleCronTask;
import psdi.util.logging.MXLogger;

public class SessionPurgeCronTask extends SimpleCronTask {
    @Override
    public void cronAction() {
        MXLogger logger = getCronTaskLogger();

        logger.info("Purging expired Informer sessions.");

        try {
            final MXServer mxServer = MXServer.getMXServer();
            final DBManager dbManager = mxServer.getDBManager();

            final UserInfo userInfo = getRunasUserInfo();
            // This key is the one used to free the connection in the finally block.
            final Connection conn = dbManager.getConnection(userInfo.getConnectionKey());

            try {
                Statement stmt = conn.createStatement();
                try {
                    SqlFormat sqlf = new SqlFormat("DELETE FROM issession WHERE expires < :1");
                    // The cutoff comes from the server date. SqlFormat writes it into the SQL text
                    // that the plain Statement executes.
                    sqlf.setTimestamp(1, mxServer.getDate());

                    int numDeleted = stmt.executeUpdate(sqlf.format());

                    if (logger.isDebugEnabled()) {
                        logger.debug(String.format("%d expired ISSESSION records deleted", numDeleted));
                    }
                } finally {
                    stmt.close();
                }

                // Commits only when autocommit is off. Committing after each step keeps earlier
                // deletes even if a later step fails.
                if (! conn.getAutoCommit()) {
                    conn.commit();
                }

                stmt = conn.createStatement();
                try {
                    SqlFormat sqlf = new SqlFormat("DELETE FROM issessioncatalog WHERE sessionid NOT IN (SELECT sessionid FROM issession)");
                    int numDeleted = stmt.executeUpdate(sqlf.format());

                    if (logger.isDebugEnabled()) {
                        logger.debug(String.format("%d orphaned ISSESSIONCATALOG records deleted", numDeleted));
                    }
                } finally {
                    stmt.close();
                }

                if (! conn.getAutoCommit()) {
                    conn.commit();
                }

                stmt = conn.createStatement();
                try {
                    // This step depends on the catalog delete before it, so the pages of catalogs
                    // removed there go in the same run.
                    SqlFormat sqlf = new SqlFormat("DELETE FROM issessioncatpage WHERE sessioncatalogid NOT IN (SELECT sessioncatalogid FROM issessioncatalog)");
                    int numDeleted = stmt.executeUpdate(sqlf.format());

                    if (logger.isDebugEnabled()) {
                        logger.debug(String.format("%d orphaned ISSESSIONCATPAGE records deleted", numDeleted));
                    }
                } finally {
                    stmt.close();
                }

                if (! conn.getAutoCommit()) {
                    conn.commit();
                }

                stmt = conn.createStatement();
                try {
                    // Resources are checked only against ISSESSION, so this step does not depend
                    // on the catalog steps.
                    SqlFormat sqlf = new SqlFormat("DELETE FROM issessionresource WHERE sessionid NOT IN (SELECT sessionid FROM issession)");
                    int numDeleted = stmt.executeUpdate(sqlf.format());

                    if (logger.isDebugEnabled()) {
                        logger.debug(String.format("%d orphaned ISSESSIONRESOURCE records deleted", numDeleted));
                    }
                } finally {
                    stmt.close();
                }

                if (! conn.getAutoCommit()) {
                    conn.commit();
                }
            } finally {
                dbManager.freeConnection(userInfo.getConnectionKey());
            }
        } catch (SQLException e) {
            logger.error("An error occurred while purging expired sessions", e);
        } catch (RemoteException e) {
            logger.error("An error occurred while purging expired sessions", e);
        }
    }

    /**
     * The task takes no cron parameters, so this returns an empty array.
     */
    public CrontaskParamInfo[] getParameters() {
        return new CrontaskParamInfo[0];
    }
}
