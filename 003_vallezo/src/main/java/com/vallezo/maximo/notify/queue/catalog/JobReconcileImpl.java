package com.vallezo.maximo.notify.queue.catalog;

import com.vallezo.maximo.notify.util.ImmutableLongSet;
import com.vallezo.maximo.notify.util.NotifyConstants;
import com.vallezo.maximo.notify.util.NotifyUtil;
import com.vallezo.maximo.notify.util.PropUtils;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;

import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.ConnectionKey;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;

/**
 * JobReconcile (IMPL) - Offloaded reconciliation process executed on the queue.
 */
public class JobReconcileImpl
    implements JobReconcile
{

    protected static final MXLogger LOGGER = NotifyConstants.INFORMER_CRQP_LOGGER;
    protected EvalContext evalContext;
    protected JobSpecReconcile params;

    /*--[ For generating batches of evaluation jobs ]--*/
    private JobDispatcher jobDispatcher;
    /**
     * The packet size is read at construction; 500 is the default passed.
     */
    private int commitBatchSize = PropUtils.getIntMaxProp("informer.catalog.queue.commitbatchsize", 500);




    public JobReconcileImpl() throws RemoteException, MXException {
        this.jobDispatcher = JobConfig.getJobDispatcher();
    }




    @Override
    public void initialize(EvalContext evalContext, JobSpecReconcile params) {
        this.params = params;
        this.evalContext = evalContext;
        // Set before invoke() so that every duplicate() taken there is made after the flag is on.
        this.evalContext.setFlag(EvalFlags.RECONCILIATION_FULL);
    }

    /**
     * Public entry point.
     * Collects the IDs of the records already in the catalog plus those matching the catalog's
     * where-clause which are not yet in it, and queues an evaluation for each record and every
     * language code. Uses direct database access rather than loading the records as MBOs.
     */
    @Override public void invoke() throws MXException, RemoteException {


        MboSetRemote catalogSet = MXServer.getMXServer().getMboSet("ISCATALOG", evalContext.getUserInfo());
        try {
            catalogSet.setFlag(MboConstants.READONLY, true);
            MboRemote catalog = catalogSet.getMboForUniqueId(params.catalogId);
            // A missing catalog only logs a warning and queues nothing; no exception reaches the
            // caller.
            if (catalog == null) {
                LOGGER.warn("Could not find catalog for id " + params.catalogId + ", the reload process is being aborted.");
            }
            else if (params.revision != catalog.getLong("REVISION")) {
                LOGGER.warn(String.format(
                    "The current catalog revision for catalog %s of %d does not match the queued revision of %d, the reload process is being aborted.",
                        catalog.getString("CATALOG"), catalog.getLong("REVISION"), params.revision
                ));
            }
            else {
                String objectName = catalog.getString("OBJECTNAME");
                String whereClause = catalog.getString("WHERECLAUSE");

                // Carry out SQL queries to pick up missing IDs
                long[] fullIdArr;
                // Raw JDBC on the user's connection key reads IDs as longs instead of loading an
                // MBO per record.
                DBManager dbManager = MXServer.getMXServer().getDBManager();
                ConnectionKey connKey = evalContext.getUserInfo().getConnectionKey();
                try {
                    // The statement is closed in the inner finally and the connection is freed in
                    // the outer one. The connection is therefore returned even if createStatement
                    // or a query fails.
                    Connection conn = dbManager.getConnection(connKey);
                    Statement stmt = conn.createStatement();
                    try {
                        //  Fetch all the IDs which already exist in the catalog data
                        ImmutableLongSet.Builder existingIdSetBuilder = new ImmutableLongSet.Builder();
                        // Only base-language rows marked in scope count as existing. Each ID is
                        // still queued later for every language code.
                        SqlFormat sqlf = new SqlFormat(
                            "SELECT recordid FROM iscatalogdata WHERE catalogid = :1 AND revision = :2 AND langcode = :3 AND inscope= :yes"
                        );
                        sqlf.setLong(1, params.catalogId);
                        sqlf.setLong(2, params.revision);
                        sqlf.setObject(3, "ISCATALOGDATA", "LANGCODE", MXServer.getMXServer().getBaseLang());
                        // Both queries share this statement, and each result set is closed before
                        // the next query runs.
                        ResultSet rs = stmt.executeQuery(sqlf.format());
                        try {
                            int colIdxRecordId = rs.findColumn("recordid");  // resolve the column index once
                            while (rs.next()) {
                                existingIdSetBuilder.add(rs.getLong(colIdxRecordId));
                            }
                        } finally {
                            NotifyUtil.close(rs);
                        }

                        ImmutableLongSet existingIdSet = existingIdSetBuilder.build();

                        //  Fetch all the IDs in the base table which are not in the
                        // set from above
                        ImmutableLongSet.Builder freshIdSetBuilder = new ImmutableLongSet.Builder();
                        // This set is opened only to read the unique-ID column and table names for
                        // the raw query.
                        MboSetRemote objectSet = MXServer.getMXServer().getMboSet(objectName, evalContext.getUserInfo());
                        MboSetInfo setInfo;
                        try {
                            setInfo = objectSet.getMboSetInfo();
                        } finally {
                            NotifyUtil.closeAndCleanup(objectSet);
                        }
                        // If where clause provided, use it. If not, go ahead.
                        StringBuilder sb = new StringBuilder()
                            .append("SELECT ").append(setInfo.getUniqueIDName()).append(" FROM ").append(setInfo.getEntityName());
                        // A null or blank where-clause selects every row of the table.
                        if (whereClause != null && !whereClause.trim().isEmpty()) {
                            sb.append(" WHERE ").append(whereClause);
                        }

                        SqlFormat baseTableQuery = new SqlFormat(sb.toString());
                        ResultSet baseRs = stmt.executeQuery(baseTableQuery.format());
                        try {
                            int colIdxRecordId = baseRs.findColumn(setInfo.getUniqueIDName());
                            while (baseRs.next()) {
                                long recordId= baseRs.getLong(colIdxRecordId);
                                // IDs already in the catalog are skipped, so no ID appears in both
                                // arrays.
                                if (!existingIdSet.contains(recordId)) {
                                    freshIdSetBuilder.add(recordId);
                                }
                            }
                        } finally {
                            NotifyUtil.close(baseRs);
                        }

                        ImmutableLongSet freshIdSet = freshIdSetBuilder.build();

                        // Existing IDs are queued whether or not they still match the
                        // where-clause, and the fresh IDs follow them.
                        long[] existingIdArr = existingIdSet.asArray();
                        existingIdSet = null;  // GC candidate
                        long[] freshIdArr = freshIdSet.asArray();
                        freshIdSet = null;  // GC candidate
                        fullIdArr = arrayCat(existingIdArr, freshIdArr);
                    } finally {
                        NotifyUtil.close(stmt);
                    }
                } catch (SQLException e) {
                    // The statement is already closed by the time this throws, and the outer
                    // finally still frees the connection. The SQL error is kept as the cause.
                    throw new MXApplicationException("informer", "sqlError", new String[]{"Reconciliation failed due to an error"}, e);
                } finally {
                    dbManager.freeConnection(connKey);
                }

                /*
                 * Queue jobs in batches.
                 */
                Collection<JobEval.JobSpecEval> jobDefinitions = new ArrayList<JobEval.JobSpecEval>(commitBatchSize);
                // count is never reset; a packet goes out each time count reaches a multiple of
                // the batch size, for example after specs 500, 1000 and 1500 with the default. The
                // final call after the loop runs even when count ends on an exact multiple, and
                // then it hands over an empty list.
                int count = 0;
                for (long recordId : fullIdArr) {
                    for (String langCode : NotifyUtil.getLangCodes()) {
                        jobDefinitions.add(new JobEval.JobSpecEval(
                            params.catalogId, params.revision, recordId, langCode
                        ));
                        if (++count % commitBatchSize == 0) {
                            jobDispatcher.doEvals(evalContext.duplicate(), jobDefinitions);
                            jobDefinitions.clear();   // have to call clear() to avoid arraylist re-allocation for evaluation packets
                        }
                    }
                }
                // Send the remaining jobs as a final packet.
                jobDispatcher.doEvals(evalContext.duplicate(), jobDefinitions);
                jobDefinitions.clear();
            }

        } finally {
            NotifyUtil.closeAndCleanup(catalogSet);
        }
    }



    /**
     * Concatenate two long arrays quickly.
     */
    long[] arrayCat(long[] first, long[] second) {
        // The result length is the sum of both lengths, for example 3 + 2 = 5. first's values
        // come first, then second's, each in their original order.
        int fullIdIdx = 0;
        long[] fullIdArr = new long[first.length + second.length];
        for (long id : first) fullIdArr[fullIdIdx++] = id;
        for (long id : second) fullIdArr[fullIdIdx++] = id;
        return fullIdArr;
    }

}
