/*
 * Resets Informer device state in two independent passes on each run. The first pass clears
 * PROFILES on active ISDEVICE records and deletes them when their latest session history is older
 * than a day threshold or when they have no session history at all. The second pass works per
 * catalog, revision, language and partition. It finds the sequence of the Nth newest catalog data
 * record, taking N from an override map or the default delta, and deletes ISCATALOGDEVICE rows
 * whose sequence is below it. A negative threshold parameter skips its pass, and errors are logged
 * and rethrown only when the running Maximo version can handle cron task exceptions.
 */
package com.vallezo.maximo.notify.util;

import com.vallezo.maximo.notify.err.InformerSqlException;
import com.vallezo.maximo.notify.util.db.DataUtils;
import com.vallezo.maximo.notify.util.db.DbServerType;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import psdi.app.system.CrontaskParamInfo;
import psdi.mbo.MboRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.server.SimpleCronTask;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;

/**
 * This is a cron task for cleaning up old devices, out-of-sync devices, and
 * registrations that no longer apply.
 * <p>
 * Values:
 * daysInactiveThreshold => 30
 * Devices that have not logged in for this many days are reset. A negative value disables this cleanup.
 * @value catalogDeltaThreshold => 20000
 * Default maximum number of records a device may be behind in a catalog before its
 * catalog registration is reset. A negative value disables this cleanup.
 * @value catalogDeltaOverride => "empty string"
 * Catalog specific overrides of catalogDeltaThreshold, with the syntax:
 * PROFILE.CATALOG:100000;PROFILE.OTHER:80000
 * (this is seperated by semi-colons)
 *
 */
public class DeviceCleanupCronTask extends SimpleCronTask {

    /**
     * Parameter names, also used as description keys in the "informer" group.
     */
    public static final String CATALOG_DELTA_THRESHOLD = "catalogDeltaThreshold";
    public static final String DAYS_INACTIVE_THRESHOLD = "daysInactiveThreshold";
    public static final String CATALOG_DELTA_OVERRIDE = "catalogDeltaOverride";

    /**
     * Built once in the static block with the defaults 20000, 30 and an empty string;
     * getParameters returns this same array.
     */
    private static final CrontaskParamInfo[] params;

    static {
        CrontaskParamInfo retentionPeriod = new CrontaskParamInfo();
        retentionPeriod.setName(CATALOG_DELTA_THRESHOLD);
        retentionPeriod.setDescription("informer",
                CATALOG_DELTA_THRESHOLD);
        retentionPeriod.setDefault(Integer.toString(20000));

        CrontaskParamInfo daysSinceLastLogin = new CrontaskParamInfo();
        daysSinceLastLogin.setName(DAYS_INACTIVE_THRESHOLD);
        daysSinceLastLogin.setDescription("informer",
                DAYS_INACTIVE_THRESHOLD);
        daysSinceLastLogin.setDefault(Integer.toString(30));

        CrontaskParamInfo retentionPeriodOverride = new CrontaskParamInfo();
        retentionPeriodOverride.setName(CATALOG_DELTA_OVERRIDE);
        retentionPeriodOverride.setDescription("informer",
                CATALOG_DELTA_OVERRIDE);
        retentionPeriodOverride.setDefault("");

        // The array order is the order in which the parameters are reported; the code reads them
        // by name, not by index.
        params = new CrontaskParamInfo[]{retentionPeriod, daysSinceLastLogin, retentionPeriodOverride};
    }

    public CrontaskParamInfo[] getParameters() throws MXException,
            RemoteException {
        return params;
    }

    public void cronAction() {
        MXLogger logger = getCronTaskLogger();
        logger.info("Resetting obsolete Informer devices and registrations");

        try {
            UserInfo userInfo = getRunasUserInfo();

            // If the days inactive threshold is zero or greater, perform the
            // inactive user cleanup
            int maxDays = getParamAsInt(DAYS_INACTIVE_THRESHOLD);
            // Zero is allowed and makes the cutoff the current server time, so every active device
            // with earlier last activity, or with no history, qualifies.
            if (maxDays >= 0) {
                cleanupAbandonedDevices(userInfo, maxDays);
            }

            // If the catalog delta threshold is zero or greater, perform the
            // out-of-sync catalog cleanup
            int maxDrift = getParamAsInt(CATALOG_DELTA_THRESHOLD);
            // Overrides are parsed only when this pass runs, so a malformed override value is
            // never read while the threshold is negative.
            if (maxDrift >= 0) {
                resetOutOfSyncCatalogDevices(userInfo, maxDrift, parseCatalogDeltaOverride());
            }

            logger.info("Finished resetting obsolete Informer devices and registrations");
        } catch (MXException | RemoteException e) {
            logger.error("An error occurred while resetting obsolete Informer devices and registrations", e);

            // Rethrow only if Maximo can handle cron task exceptions,
            // otherwise log and move along
            if (MaximoVersion.Companion.getSystemVersion().handlesCronExceptions()) {
                throw new RuntimeException(e);
            }
        } catch (RuntimeException e) {
            logger.error("An error occurred while resetting obsolete Informer devices and registrations", e);

            if (MaximoVersion.Companion.getSystemVersion().handlesCronExceptions()) {
                throw e;
            }
        }
    }

    /**
     * The subquery's first branch groups session history of active devices by device, treats the
     * largest active value as the last activity, and keeps devices before the cutoff. The second
     * branch adds active devices with no session history. UNION ALL may repeat an id, but the
     * outer IN counts it once.
     */
    private void cleanupAbandonedDevices(final UserInfo userInfo, final int cutoffNumDays) throws RemoteException, MXException {
        final MXLogger logger = getCronTaskLogger();

        final SqlFormat sqlf = new SqlFormat("deviceid IN (SELECT deviceid FROM (SELECT deviceid, MAX(active) last_active FROM issessionhistory WHERE deviceid IN (SELECT deviceid FROM isdevice WHERE active = 1) GROUP BY deviceid ) dev_last_active WHERE last_active < :1 " +
                "UNION ALL " +
                "SELECT deviceid FROM isdevice d WHERE NOT EXISTS (SELECT * FROM ISSESSIONHISTORY i WHERE d.DEVICEID = i.DEVICEID) and active = 1 " +
                ")");

        Date nowDate = MXServer.getMXServer().getDate();
        // The cutoff is measured from the server date, not the JVM clock. Example: 30 days is
        // 2,592,000,000 ms, so a run at noon selects devices whose last activity is before noon 30
        // days earlier.
        long cutoffMillis = TimeUnit.MILLISECONDS.convert(cutoffNumDays, TimeUnit.DAYS);
        Date cutoffDate = new Date(nowDate.getTime() - cutoffMillis);
        sqlf.setDate(1, cutoffDate);
        final String whereClause = sqlf.format();
        // Each ISDEVICE matching the clause is passed to the visitor under the run-as user.
        NotifyUtil.visitMbos(userInfo, "ISDEVICE", whereClause, new NotifyUtil.MboVisitor() {
            @Override
            public void visit(@NotNull MboRemote mbo) throws RemoteException, MXException {
                if (logger.isInfoEnabled()) {
                    logger.info(String.format("Informer Device %s=%d (serialnum %s, last_user \"%s\") has not logged in" +
                                    " for %d days. This device is now considered abandoned and its Informer registrations will be reset." +
                                    " If the device does try to log in again, a full re-provisioning should occur.",
                            mbo.getUniqueIDName(), mbo.getUniqueIDValue(), mbo.getString("SERIALNUM"),
                            mbo.getString("DEVICEUSER.PERSON.DISPLAYNAME"), cutoffNumDays));
                }

                // PROFILES is cleared before the delete; the log text states that the device must
                // fully re-provision if it logs in again.
                mbo.setValueNull("PROFILES");
                mbo.delete();
            }
        });
    }

    /**
     * Works in three steps: load the distinct catalog registrations, compute a threshold sequence
     * for each entry over a system connection, then delete catalog device rows below that
     * threshold. maxDelta applies to every entry whose formatName key is absent from overrides.
     */
    private void resetOutOfSyncCatalogDevices(final UserInfo userInfo, final long maxDelta, final Map<String, Long> overrides) throws RemoteException, MXException {
        final MXLogger logger = getCronTaskLogger();

        Collection<CatalogThresholds> catInfos;
        try {
            final String catalogSql =
                    "SELECT DISTINCT icd.catalogid, icd.revision, icd.langcode, n.NOTIFYNUM , ic.CATALOG, icd.partitionname "
                            + " FROM iscatalogdevice icd   "
                            + " INNER JOIN iscatalog ic ON icd.CATALOGID  = ic.CATALOGID  "
                            + " INNER JOIN isnotify n ON ic.NOTIFYID = n.NOTIFYID ";
            // Produces one entry per distinct combination of catalog id, revision, language,
            // profile, catalog name and partition found in iscatalogdevice, so catalogs with no
            // registered devices are never examined.
            catInfos = DataUtils.systemRawQuery(catalogSql, new DataUtils.ResultSetHandler<Collection<CatalogThresholds>>() {
                @Override
                public Collection<CatalogThresholds> useResultSet(@NotNull ResultSet rs) throws SQLException {
                    // Column positions are looked up once by name so that the loop can read by
                    // index.
                    int colCatalogId = rs.findColumn("CATALOGID");
                    int colCatalogRev = rs.findColumn("REVISION");
                    int colCatalogLang = rs.findColumn("LANGCODE");
                    int colProfileName = rs.findColumn("NOTIFYNUM");
                    int colCatalogName = rs.findColumn("CATALOG");
                    int colCatalogPartition = rs.findColumn("PARTITIONNAME");

                    Collection<CatalogThresholds> catInfo = new ArrayList<>();
                    while (rs.next()) {
                        CatalogThresholds thisEntry = new CatalogThresholds(rs.getLong(colCatalogId),
                                rs.getLong(colCatalogRev), rs.getString(colCatalogLang), rs.getString(colProfileName), rs.getString(colCatalogName), rs.getString(colCatalogPartition));

                        catInfo.add(thisEntry);
                    }
                    return catInfo;
                }
            });

            // Now, for each catalog, determine the sequence that lies the allowed delta
            // of records behind the newest record for that catalog and language.
            DataUtils.systemDbConn(new DataUtils.DbConnectionCallback<Void>() {
                @Override
                public Void useConnection(@NotNull Connection conn, @NotNull DbServerType dbServerType) throws SQLException {
                    // SqlFormat resolves the :yes value for the full catalog query
                    final String fullSql =
                            new SqlFormat("SELECT sequence FROM " +
                                    "(SELECT ROW_NUMBER() OVER (ORDER BY sequence DESC) AS rownumber, sequence FROM iscatalogdata " +
                                    "WHERE catalogid = ? AND revision = ? AND langcode = ? AND mainrecord = :yes) a " +
                                    "WHERE a.rownumber = ?")
                                    .format();
                    // The partitioned query swaps the mainrecord filter for partitionname, giving
                    // it five placeholders against four in the full query; the row number is the
                    // last placeholder in both.
                    final String partitionSql =
                            new SqlFormat("SELECT sequence FROM " +
                                    "(SELECT ROW_NUMBER() OVER (ORDER BY sequence DESC) AS rownumber, sequence FROM iscatalogdata " +
                                    "WHERE catalogid = ? AND revision = ? AND langcode = ? AND partitionname = ?) a " +
                                    "WHERE a.rownumber = ?")
                                    .format();
                    // ROW_NUMBER over sequence descending numbers the newest record 1, so
                    // rownumber = delta selects the delta-th newest sequence. Example: sequences 1
                    // to 50000 with delta 20000 give 30001. Both statements are prepared once and
                    // reused for every catalog.
                    try (PreparedStatement preparedStatementFull = conn.prepareStatement(fullSql);
                         PreparedStatement preparedStatementPartitioned = conn.prepareStatement(partitionSql)) {
                        for (CatalogThresholds catInfo : catInfos) {
                            PreparedStatement statement;
                            // The key is PROFILE.CATALOG, with _PARTITION appended for partitioned
                            // entries, matching the keys parseCatalogDeltaOverride produces; the
                            // chosen delta stays on the entry for later logging.
                            catInfo.delta = overrides.getOrDefault(
                                    formatName(catInfo.profile, catInfo.catalogName, catInfo.partition), maxDelta);
                            // The row number is bound on both statements each time because the
                            // statement to use is chosen afterwards; the partition is bound only
                            // when the partitioned statement is used.
                            preparedStatementFull.setLong(4, catInfo.delta);
                            preparedStatementPartitioned.setLong(5, catInfo.delta);
                            // A null partition means the whole catalog, counted over main records
                            // only.
                            if (catInfo.partition == null) {
                                statement = preparedStatementFull;
                            } else {
                                preparedStatementPartitioned.setString(4, catInfo.partition);
                                statement = preparedStatementPartitioned;
                            }
                            statement.setLong(1, catInfo.catalogId);
                            statement.setLong(2, catInfo.revision);
                            statement.setString(3, catInfo.langCode);
                            // Once we have the threshold sequence, store it
                            try (ResultSet resultSet = statement.executeQuery()) {
                                // No row means the catalog has fewer than delta matching records,
                                // which includes a delta of zero because row numbers start at 1; a
                                // thresholdSeq of -1 then marks the entry to be skipped.
                                if (resultSet.next()) {
                                    catInfo.thresholdSeq = resultSet.getLong("sequence");
                                } else {
                                    if (logger.isDebugEnabled()) {
                                        logger.debug(String.format("%s has less than %d records. Its devices will not be cleaned up.", catInfo, catInfo.delta));
                                    }
                                    catInfo.thresholdSeq = -1;
                                }
                            }
                        }
                    }
                    return null;
                }
            });
        } catch (SQLException e) {
            // An SQL failure in either step ends the whole pass before any catalog device is
            // deleted.
            throw new InformerSqlException(e);
        }
        for (final CatalogThresholds catInfo : catInfos) {
            // No records were found, so we have no catalog device cleanup to do
            if (catInfo.thresholdSeq < 1L) {
                continue;
            }

            // Ok, find areas where sequence < minimum sequence
            final String whereClause;
            // The full-catalog clause requires partitionname IS NULL, so partitioned registrations
            // of the same catalog never match it.
            if (catInfo.partition == null) {
                final SqlFormat outOfSyncDevicesSqlf
                        = new SqlFormat("catalogid = :1 AND revision = :2 AND langcode = :3 AND partitionname IS NULL AND sequence < :4");
                outOfSyncDevicesSqlf.setLong(1, catInfo.catalogId);
                outOfSyncDevicesSqlf.setLong(2, catInfo.revision);
                // Language and partition are bound through setObject with the ISCATALOGDEVICE
                // attribute, so SqlFormat formats each value by that attribute's type.
                outOfSyncDevicesSqlf.setObject(3, "ISCATALOGDEVICE", "LANGCODE", catInfo.langCode);
                outOfSyncDevicesSqlf.setLong(4, catInfo.thresholdSeq);

                whereClause = outOfSyncDevicesSqlf.format();
            } else {
                // If there is a partition name, include that parameter in the query for certainty
                final SqlFormat outOfSyncDevicesSqlf
                        = new SqlFormat("catalogid = :1 AND revision = :2 AND langcode = :3 AND partitionname = :4 AND sequence < :5");
                outOfSyncDevicesSqlf.setLong(1, catInfo.catalogId);
                outOfSyncDevicesSqlf.setLong(2, catInfo.revision);
                outOfSyncDevicesSqlf.setObject(3, "ISCATALOGDEVICE", "LANGCODE", catInfo.langCode);
                outOfSyncDevicesSqlf.setObject(4, "ISCATALOGDEVICE", "PARTITIONNAME", catInfo.partition);
                outOfSyncDevicesSqlf.setLong(5, catInfo.thresholdSeq);

                whereClause = outOfSyncDevicesSqlf.format();
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Selecting ISCATALOGDEVICE where" + whereClause);
            }
            // Now that we have the viable where clause
            //   Iterate through matches for catalog device
            //   Remove them
            MboUtil.visitMbos(userInfo, "ISCATALOGDEVICE", whereClause, new NotifyUtil.MboVisitor() {
                @Override
                public void visit(@NotNull MboRemote catDev) throws RemoteException, MXException {
                    // Only rows strictly below the threshold are deleted, so a device whose
                    // sequence equals the threshold keeps its registration.
                    if (logger.isInfoEnabled()) {
                        logger.info(String.format("Informer Device %s=%d (serialnum %s, last_user \"%s\")" +
                                        " is > %d records behind in synchronization of Catalog %s:%s, partition %s, langcode %s." +
                                        " This device's Catalog registration will be reset, and re-provisioning of this" +
                                        " specific Catalog should occur when synchronization is next attempted.",
                                catDev.getUniqueIDName(), catDev.getUniqueIDValue(), catDev.getString("DEVICE.SERIALNUM"),
                                catDev.getString("DEVICE.DEVICEUSER.PERSON.DISPLAYNAME"),
                                catInfo.delta,
                                catDev.getString("CATALOG.NOTIFY.NOTIFYNUM"), catDev.getString("CATALOG.CATALOG"), catInfo.partition, catInfo.langCode));
                    }
                    // Only the catalog registration row is deleted and the device record remains,
                    // so only this catalog needs re-provisioning.
                    catDev.delete();
                }
            });
        }
    }

    /**
     * Parses CATALOG_DELTA_OVERRIDE into a map from key to record count. Semicolons separate the
     * segments, and each segment must be exactly one dot-joined pair, a colon and digits:
     * "HR.CONTACTS:100000;HR.CONTACTS_EAST:5000" gives two entries, the second for partition EAST.
     * A blank value returns an empty map, and a segment such as "A.B.C:5" or one with a trailing
     * space is logged and ignored.
     */
    private Map<String, Long> parseCatalogDeltaOverride() throws RemoteException, MXException {
        final MXLogger logger = getCronTaskLogger();
        HashMap<String, Long> rc = new HashMap<>();
        Pattern breakOverride = Pattern.compile("^([^.]+\\.[^.]+):([0-9]+)$");
        String parameter = getParamAsString(CATALOG_DELTA_OVERRIDE);
        if (parameter.trim().contentEquals("")) {
            return rc;
        }
        String[] overrides = getParamAsString(CATALOG_DELTA_OVERRIDE).split(";");
        for (String override : overrides) {
            Matcher matcher = breakOverride.matcher(override);
            if (matcher.find()) {
                // A later segment with the same key replaces an earlier one; digits beyond the
                // range of a long make parseLong throw, which ends the run through cronAction's
                // runtime handler.
                rc.put(matcher.group(1), Long.parseLong(matcher.group(2)));
            } else {
                logger.warn(String.format("Unable to parse %s.", override));
            }
        }
        return rc;
    }

    /**
     * Builds the override lookup key: profile and catalog joined by a dot, plus an underscore and
     * the partition when there is one; for example HR, CONTACTS and EAST give HR.CONTACTS_EAST.
     */
    private String formatName(String profile, String catalog, String partition) {
        StringBuilder sb = new StringBuilder();
        sb.append(profile).append(".").append(catalog);
        if (partition != null) {
            sb.append("_").append(partition);
        }
        return sb.toString();
    }

    /**
     * Simple wrapper class for the basic catalog info that the cleanup task needs,
     * along with information that it discovers during the course of running the
     * cleanup.
     */
    private static class CatalogThresholds {
        /**
         * Identity of one registration group, as read from the catalog query; these fields are
         * fixed once the object is built.
         */
        final long catalogId;
        final long revision;
        @NotNull
        final String langCode;
        final String profile;
        final String catalogName;
        @Nullable
        final String partition;
        /** The lowest sequence that is considered refreshed */
        long thresholdSeq = -1L;
        /**
         * Assigned from the override map or the default before the threshold query runs; -1 until
         * then.
         */
        long delta = -1L;

        public CatalogThresholds(long catalogId, long revision, @NotNull String langCode, @NotNull String profile, @NotNull String catalogName, @Nullable String partition) {
            this.catalogId = catalogId;
            this.revision = revision;
            this.langCode = langCode;
            this.profile = profile;
            this.partition = partition;
            this.catalogName = catalogName;
        }

        @Override
        public String toString() {
            // Used in the debug message for catalogs with fewer records than delta; profile,
            // catalog name and partition are not included.
            return String.format(Locale.US, "CatalogForLang(id=%d, rev=%d, langcode=%s)", catalogId, revision, langCode);
        }
    }
}
