/*
 * Provides static helpers that read, map, visit, save and delete Maximo business objects, either
 * through MboSet APIs or through direct JDBC queries against the object's backing table. The
 * id-based operations first gather unique ids with collectUniqueIds, which runs mboQuery over the
 * set's complete where clause. They then load each record by id, hand it to a visitor and save.
 * Every method that opens an MboSet closes it in a finally block, and mboQuery releases the result
 * set, statement and pooled connection in reverse order of acquisition. The variants differ only
 * in how they handle failure: they propagate it, retry on MXRowUpdateException, or record each
 * error in MboIterationResults and carry on.
 */
package com.vallezo.maximo.notify.util;

import com.vallezo.maximo.notify.err.NoSuchRecordException;
import com.vallezo.maximo.notify.util.db.DataUtils;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import psdi.mbo.MaximoDD;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.ConnectionKey;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXRowUpdateException;
import psdi.util.MXUnknownObjectException;

/**
 * Utilities for doing narrowly focused things to Mbos (and Mbo Sets).
 */
public class MboUtil {

    /* Maps Mbos to a value of some other type. */
    public interface MboMapper<ReturnType> {
        /**
         * Converts one record into a value; a RemoteException or MXException thrown here aborts
         * mapMbos, whose MboSet is still closed.
         */
        ReturnType map(@NotNull MboRemote mbo) throws RemoteException, MXException;
    }

    /**
     * Snapshot of one failed record: the object name, the name and value of its unique id
     * attribute, and the exception raised while processing it.
     */
    public static class ErrorInfo {
        @NotNull
        private final String mboName;
        @NotNull
        private final String uniqueIdName;
        @NotNull
        private final long uniqueIdValue;
        @NotNull
        private final Exception exception;

        /**
         * Used when the id is already known, as in visitMbosExhaustively, so the failing record
         * need not be read again.
         */
        public ErrorInfo(@NotNull String mboName, @NotNull String uniqueIdName, long uniqueIdValue, @NotNull Exception exception) {
            this.mboName = mboName;
            this.uniqueIdName = uniqueIdName;
            this.uniqueIdValue = uniqueIdValue;
            this.exception = exception;
        }

        public ErrorInfo(@NotNull MboRemote mbo, @NotNull Exception exception) {
            String mboName;
            String uniqueIdName;
            long uniqueIDValue;

            // If the record cannot report its name or id, the placeholders "unknown" and -1 are
            // stored instead, so an error entry can still be built and the original exception is
            // not replaced by one from this lookup.
            try {
                mboName = mbo.getName();
                uniqueIdName = mbo.getUniqueIDName();
                uniqueIDValue = mbo.getUniqueIDValue();

            } catch(java.rmi.RemoteException e) {
                mboName = "unknown";
                uniqueIdName = "unknown";
                uniqueIDValue = -1;

            } catch(MXException e) {
                mboName = "unknown";
                uniqueIdName = "unknown";
                uniqueIDValue = -1;
            }

            this.mboName = mboName;
            this.uniqueIdName = uniqueIdName;
            this.uniqueIdValue = uniqueIDValue;
            this.exception = exception;
        }

        @Override
        public String toString() {
            // Combines the identifier with the exception message; for example, a failure "locked"
            // on ITEM with ITEMID 42 prints "Error(on ITEM(ITEMID=42): locked)".
            return String.format("Error(on %s: %s)", getMboIdentifier(), getException().getMessage());
        }

        @NotNull
        public String getMboName() {
            return mboName;
        }

        @NotNull
        public String getUniqueIdName() {
            return uniqueIdName;
        }

        @NotNull
        public long getUniqueIdValue() {
            return uniqueIdValue;
        }

        public String getMboIdentifier() {
            // Formats as name(idName=idValue); an entry built after a failed identity lookup reads
            // "unknown(unknown=-1)".
            return String.format("%s(%s=%d)", getMboName(), getUniqueIdName(), getUniqueIdValue());
        }

        @NotNull
        public Exception getException() {
            return exception;
        }
    }

    /**
     * Outcome of a visit over many records in which each failure is collected rather than thrown;
     * produced by visitMbosExhaustively and deleteExhaustively.
     */
    public static class MboIterationResults {
        @NotNull
        private final String mboName;
        @NotNull
        private final String uniqueIdName;
        @NotNull
        private final ImmutableLongSet mboIdsSuccessful;
        @NotNull
        private final ImmutableLongSet mboIdsUnsuccessful;
        @NotNull
        private final List<ErrorInfo> errors;

        public MboIterationResults(@NotNull String mboName,
                                   @NotNull String uniqueIdName,
                                   @NotNull ImmutableLongSet mboIdsSuccessful,
                                   @NotNull ImmutableLongSet mboIdsUnsuccessful,
                                   @NotNull List<ErrorInfo> errors) {
            this.mboName = mboName;
            this.uniqueIdName = uniqueIdName;
            this.mboIdsSuccessful = mboIdsSuccessful;
            this.mboIdsUnsuccessful = mboIdsUnsuccessful;
            // Collections.unmodifiableList wraps rather than copies, so this is a read-only view
            // of the caller's list.
            this.errors = Collections.unmodifiableList(errors);
        }

        @NotNull
        public String getMboName() {
            return mboName;
        }

        @NotNull
        public String getUniqueIdName() {
            return uniqueIdName;
        }

        @NotNull
        public ImmutableLongSet getMboIdsSuccessful() {
            return mboIdsSuccessful;
        }

        @NotNull
        public ImmutableLongSet getMboIdsUnsuccessful() {
            return mboIdsUnsuccessful;
        }

        @NotNull
        public List<ErrorInfo> getErrors() {
            return errors;
        }

        public long getNumberSuccessful() {
            return getMboIdsSuccessful().size();
        }

        public long getNumberUnsuccessful() {
            return getMboIdsUnsuccessful().size();
        }

        public long getNumberAttempted() {
            // Attempted is the sum of the two set sizes; for example, 8 saved and 2 failed gives
            // 10. Null ids skipped during the visit are in neither set, so they are not counted.
            return getNumberSuccessful() + getNumberUnsuccessful();
        }

        public boolean hasErrors() {
            // Based on the error list, which visitMbosExhaustively fills in step with the
            // unsuccessful ids.
            return errors.size() > 0;
        }
    }

    /**
     * Collects the identities of mbo records matching a `where` clause. Similar to `SELECT <uniqueIdAttr> FROM <mboname> WHERE <where>`.
     * @param userInfo User to run as
     * @param mboName Name of mbo
     * @param whereClause Where clause to filter with
     * @return An immutable set of matching ids
     * @throws java.rmi.RemoteException
     * @throws MXException
     */
    public static ImmutableLongSet collectUniqueIds(@NotNull UserInfo userInfo, @NotNull String mboName, @NotNull String whereClause)
                             throws java.rmi.RemoteException, MXException {

        try {
            // The unique id attribute is resolved from the data dictionary held in the server
            // cache, so an unknown object name raises MXUnknownObjectException before any SQL
            // runs.
            MaximoDD maximoDD = (MaximoDD)MXServer.getMXServer().getFromMaximoCache("MAXIMODD");
            MboSetInfo msi = maximoDD.getMboSetInfo(mboName);

            if(msi == null) {
                throw new MXUnknownObjectException("system", "unknownobject", new Object[] { mboName });
            }

            return collectUniqueLongs(userInfo, mboName, msi.getUniqueIDName(), whereClause);

        } catch (SQLException e) {
            // SQLException is not in this method's signature, so JDBC failures are rewrapped as an
            // MXApplicationException that keeps the cause.
            throw new MXApplicationException("informer", "sqlError", new String[]{"ID collection failed"}, e);
        }
    }

    /* See collectUniqueIds. */
    public static ImmutableLongSet collectUniqueLongs(@NotNull UserInfo userInfo,
                                                      @NotNull String mboName,
                                                      @NotNull String targetAttribute,
                                                      @NotNull String whereClause)
                                           throws java.rmi.RemoteException, MXException, SQLException {

        // Selects only the target column, filtered by the complete where clause from
        // formCompleteWhere, so the set's own restrictions apply as well as the caller's.
        return mboQuery(userInfo, mboName, new String[]{targetAttribute}, whereClause, null,
                                new DataUtils.ResultSetHandler<ImmutableLongSet>() {
                                    @Override
                                    public ImmutableLongSet useResultSet(@NotNull ResultSet rs) throws SQLException {
                                        ImmutableLongSet.Builder longSetBuilder = new ImmutableLongSet.Builder();

                                        // The column index is looked up once by name instead of
                                        // once per row.
                                        int idxId = rs.findColumn(targetAttribute);

                                        while(rs.next()) {
                                            // JDBC getLong returns 0 for a SQL NULL, so a null
                                            // value in the column is added as 0.
                                            longSetBuilder.add(rs.getLong(idxId));
                                        }

                                        return longSetBuilder.build();
                                    }
                                });
    }

    /**
     * Similar to `visitMbos`, but sets read-only flags on the Mbo set and does not save.
     * @param userInfo User to run as
     * @param mboName Name of mbos to look up
     * @param whereClause Where clause to filter on
     * @param visitor Visitor object
     * @return The number of records visited (there is no way to distinguish failures from successes)
     * @throws RemoteException
     * @throws MXException
     */
    public static int visitMbosReadOnly(@NotNull UserInfo userInfo,
                                        @NotNull String mboName,
                                        @NotNull String whereClause,
                                        @NotNull NotifyUtil.MboVisitor visitor)
                                      throws RemoteException, MXException {

        // Counts every record handed to the visitor; if the visitor throws, the count is lost and
        // the exception propagates after the set is closed.
        int recordsVisited = 0;

        MboSetRemote mboSet = MXServer.getMXServer().getMboSet(mboName, userInfo);

        try {
            // DISCARDABLE is set before the where clause and the first fetch so that it governs
            // the whole walk; nothing is saved by this method.
            mboSet.setFlag(MboConstants.DISCARDABLE, true);
            // The caller's clause is run through SqlFormat with the user's info before it is
            // applied, the same treatment formCompleteWhere gives its result.
            mboSet.setWhere(new SqlFormat(userInfo, whereClause).format());

            // moveFirst and moveNext return null once the set is exhausted, which ends the loop;
            // with no matches nothing is visited and 0 is returned.
            for(MboRemote mbo = mboSet.moveFirst(); mbo != null; mbo = mboSet.moveNext()) {
                visitor.visit(mbo);
                recordsVisited++;
            }

        } finally {
            NotifyUtil.closeAndCleanup(mboSet);
        }

        return recordsVisited;
    }

    /*
     * Queries an Mbo set with an arbitrary select expression and a result set handler.
     */
    public static <T> T mboQuery(@NotNull UserInfo userInfo,
                                 @NotNull String mboName,
                                 @Nullable String[] attrs,
                                 @Nullable String whereClause,
                                 @Nullable String orderBy,
                                 @NotNull DataUtils.ResultSetHandler<T> resultSetHandler)

                        throws java.rmi.RemoteException, MXException, SQLException {

        T result;

        DBManager dbManager = MXServer.getMXServer().getDBManager();
        ConnectionKey key = userInfo.getConnectionKey();

        // The connection is borrowed under the user's connection key and must be given back with
        // freeConnection using that same key, which the outermost finally does.
        Connection connection = dbManager.getConnection(key);

        try {
            Statement statement = connection.createStatement();

            try {
                // formCompleteWhere opens and closes its own MboSet, so it runs while this JDBC
                // connection is already held.
                String completeWhere = formCompleteWhere(userInfo, mboName, whereClause);
                ResultSet resultSet = directMboQuery(statement, mboName, attrs, completeWhere, orderBy);

                try {
                    // The handler must finish with the result set before returning, because the
                    // result set is closed straight afterwards; a ResultSet kept for later would
                    // already be closed.
                    result = resultSetHandler.useResultSet(resultSet);
                } finally {
                    resultSet.close();
                }

            } finally {
                NotifyUtil.close(statement);
            }

        } finally {
            dbManager.freeConnection(key);
        }

        return result;
    }

    /**
     * Translates the object name to its database entity name and runs the query on the caller's
     * statement; the caller owns and must close both the statement and the returned result set, as
     * mboQuery does. The where clause is passed through as given, so callers that want the set's
     * own restrictions must pass the output of formCompleteWhere.
     */
    public static ResultSet directMboQuery(@NotNull Statement statement,
                                           @NotNull String mboName,
                                           @Nullable String[] attrs,
                                           @Nullable String whereClause,
                                           @Nullable String orderBy)
                                throws MXException, java.rmi.RemoteException, SQLException {

        MaximoDD maximoDD = (MaximoDD)MXServer.getMXServer().getFromMaximoCache("MAXIMODD");
        MboSetInfo msi = maximoDD.getMboSetInfo(mboName);

        if(msi == null) {
            throw new MXUnknownObjectException("system", "unknownobject", new Object[]{mboName});
        }

        String entityName = msi.getEntityName();
        return DataUtils.directQuery(statement, entityName, attrs, whereClause, orderBy);
    }

    /**
     * Returns a list containing the result of a mapping function applied to each Mbo
     * matching the `whereClause`.
     *
     * @param userInfo Maximo user info to use
     * @param mboName  Mbo name
     * @param whereClause
     * @param mapper Mapper
     * @param <T> Return type
     * @return List of mapped objects
     * @throws RemoteException
     * @throws MXException
     */
    public static <T> List<T> mapMbos(@NotNull UserInfo userInfo,
                                      @NotNull String mboName,
                                      @NotNull String whereClause,
                                      @NotNull MboMapper<T> mapper)
                           throws RemoteException, MXException {

        // Results are collected in the order the set returns records; if the mapper throws, the
        // partial list is dropped and the exception propagates after the set is closed.
        final List<T> resultingList = new ArrayList<T>();
        MboSetRemote mboSet = MXServer.getMXServer().getMboSet(mboName, userInfo);

        try {
            // Nothing is saved, so changes the mapper makes to a record are not written by this
            // method.
            mboSet.setFlag(MboConstants.DISCARDABLE, true);
            mboSet.setWhere(new SqlFormat(userInfo, whereClause).format());

            for(MboRemote mbo = mboSet.moveFirst(); mbo != null; mbo = mboSet.moveNext()) {
                resultingList.add(mapper.map(mbo));
            }

        } finally {
            NotifyUtil.closeAndCleanup(mboSet);
        }

        return resultingList;
    }

    /**
     * Visits all Mbos matching the `whereClause` and then saves them.
     * This is similar to a `visitMbos(mb => mb[atr] = value); mboSet.save`.
     * @param userInfo User to run as
     * @param mboName Name of mbos to look up
     * @param whereClause Where clause to filter on
     * @param visitor Visitor object
     * @return The number of records visited (there is no way to distinguish failures from successes)
     * @throws RemoteException
     * @throws MXException
     */
    public static int visitMbos(@NotNull UserInfo userInfo,
                                @NotNull String mboName,
                                @NotNull String whereClause,
                                @NotNull NotifyUtil.MboVisitor visitor)
                      throws RemoteException, MXException {

        // Ids are fixed up front by a JDBC query, so a record that stops matching while earlier
        // ones are being visited and saved is still visited, and a record that starts matching is
        // not.
        ImmutableLongSet uniqueIds = collectUniqueIds(userInfo, mboName, whereClause);
        // An empty match returns 0 without opening an MboSet.
        if(uniqueIds.isEmpty()) {
            return 0;

        } else {
            return visitMbos(userInfo, mboName, uniqueIds, visitor);
        }
    }

    /*
     * Implementation of visitMbos: visits and saves each Mbo by unique id, skipping null ids.
     */
    public static int visitMbos(@NotNull UserInfo userInfo,
                                @NotNull String mboName,
                                @NotNull Iterable<Long> uniqueIds,
                                @NotNull NotifyUtil.MboVisitor visitor)
                        throws RemoteException, MXException {

        int recordsVisited = 0;
        // One MboSet serves every id in turn.
        MboSetRemote mboSet = MXServer.getMXServer().getMboSet(mboName, userInfo);

        try {
            for(Long uniqueId: uniqueIds) {
                if(uniqueId == null) {
                    continue;
                }

                // The visitor receives whatever getMboForUniqueId returns for the id; the other
                // methods here check that value for null, and MboDeleter ignores a null, but the
                // count still goes up.
                visitor.visit(mboSet.getMboForUniqueId(uniqueId));
                recordsVisited++;

                // Each record is saved on its own, so an exception from the visitor or from a save
                // stops the run at that record, with the earlier records already saved.
                mboSet.save();
                // Clearing drops the loaded record, so the set does not grow across ids and the
                // next save covers only the next record.
                mboSet.clear();
            }
        } finally {
            NotifyUtil.closeAndCleanup(mboSet);
        }

        return recordsVisited;
    }

    /**
     * Like visitMbos, but repeats the attempt when MXRowUpdateExceptions occur.
     * @param userInfo Maximo user info to use
     * @param mboName Mbo name
     * @param whereClause
     * @param visitor Visitor to use
     * @param concurrentModificationRetries Number of retries
     * @return Number of records visited
     * @throws RemoteException
     * @throws MXException
     */
    public static int visitMbosWithRetry(@NotNull UserInfo userInfo,
                                         @NotNull String mboName,
                                         @NotNull String whereClause,
                                         @NotNull NotifyUtil.MboVisitor visitor,
                                         int concurrentModificationRetries)
                               throws RemoteException, MXException {

        // Ids are gathered the same way as in visitMbos; an empty match returns 0 without opening
        // a set.
        ImmutableLongSet uniqueIds = collectUniqueIds(userInfo, mboName, whereClause);

        if(uniqueIds.isEmpty()) {
            return 0;

        } else {
            return visitMbosWithRetry(userInfo, mboName, uniqueIds, visitor, concurrentModificationRetries);
        }
    }

    public static int visitMbosWithRetry(@NotNull UserInfo userInfo,
                                         @NotNull String mboName,
                                         @NotNull Iterable<Long> uniqueIds,
                                         @NotNull NotifyUtil.MboVisitor visitor,
                                         int concurrentModificationRetries)
                             throws RemoteException, MXException {

        // Holds the exception from the most recent id whose attempts all failed; it is thrown only
        // after every id has been tried.
        MXRowUpdateException rowUpdateExceptionToReport = null;
        int recordsVisited = 0;

        for(Long uniqueId: uniqueIds) {
            if(uniqueId == null) {
                continue;
            }

            // Each id gets its own MboSet, which is closed before the next id is loaded.
            MboSetRemote mboSet = MXServer.getMXServer().getMboSet(mboName, userInfo);

            try {
                boolean successful = false;
                MXRowUpdateException rowUpdateExceptionThisTime = null;

                // attempts runs from 0 up to the retry count inclusive, so a retry count of 2
                // allows up to three tries; a negative count makes no attempt and reports nothing
                // for that id.
                for(int attempts = 0; !successful && attempts <= concurrentModificationRetries; attempts++) {
                    if (attempts > 0) {
                        // Before a retry the set is cleaned up and cleared, so the record is
                        // loaded again from the database rather than reusing the copy whose save
                        // failed.
                        mboSet.cleanup();
                        mboSet.clear();
                    }

                    try {
                        MboRemote mbo = mboSet.getMboForUniqueId(uniqueId);
                        // A missing record ends the attempts as a success without a visit, so it
                        // is neither retried nor counted.
                        if(mbo != null) {
                            visitor.visit(mbo);
                            mboSet.save();
                            recordsVisited++;
                        }

                        // A success also discards the exception from any earlier failed attempt,
                        // so that id is not reported.
                        successful = true;
                        rowUpdateExceptionThisTime = null;

                    } catch(MXRowUpdateException e) {
                        // Only MXRowUpdateException is retried; any other exception leaves the
                        // loop, closes the set and propagates at once, abandoning the remaining
                        // ids.
                        rowUpdateExceptionThisTime = e;
                    }
                }

                // Non-null here only when every attempt failed; for example, with one retry and
                // two row update failures in a row, the second failure is stored and processing
                // moves on to the next id.
                if(rowUpdateExceptionThisTime != null) {
                    rowUpdateExceptionToReport = rowUpdateExceptionThisTime;
                }

            } finally {
                NotifyUtil.closeAndCleanup(mboSet);
            }
        }

        // Callers therefore see at most one exception, the last unresolved one, even when several
        // ids failed, and the count of visited records is not returned in that case.
        if(rowUpdateExceptionToReport != null) {
            throw rowUpdateExceptionToReport;
        }

        return recordsVisited;
    }

    /**
     * Looks up a single Mbo by unique id and visits it, with read-only flags set on the MboSet.
     */
    public static boolean visitSingleMboReadOnly(@NotNull UserInfo userInfo,
                                                 @NotNull String mboName,
                                                 long uniqueId,
                                                 @NotNull NotifyUtil.MboVisitor visitor)
                                      throws RemoteException, MXException {

        MboSetRemote mboSet = MXServer.getMXServer().getMboSet(mboName, userInfo);

        try {
            // READONLY is set before the lookup, so the record is loaded read-only; nothing is
            // saved, and a missing id returns false without calling the visitor.
            mboSet.setFlag(MboConstants.READONLY, true);

            MboRemote mbo = mboSet.getMboForUniqueId(uniqueId);

            if(mbo == null) {
                return false;
            }

            visitor.visit(mbo);
            return true;

        } finally {
            NotifyUtil.closeAndCleanup(mboSet);
        }
    }

    /**
     * Behaves like visitSingleMboReadOnly, but a missing record raises NoSuchRecordException
     * carrying the name and id, for callers that treat absence as an error.
     */
    public static void visitSingleMboReadOnlyOrThrow(@NotNull UserInfo userInfo,
                                                     @NotNull String mboName,
                                                     long uniqueId,
                                                     @NotNull NotifyUtil.MboVisitor visitor)
                                          throws RemoteException, MXException {

        MboSetRemote mboSet = MXServer.getMXServer().getMboSet(mboName, userInfo);

        try {
            mboSet.setFlag(MboConstants.READONLY, true);

            MboRemote mbo = mboSet.getMboForUniqueId(uniqueId);

            if(mbo == null) {
                throw new NoSuchRecordException(mboName, uniqueId);
            }

            visitor.visit(mbo);

        } finally {
            NotifyUtil.closeAndCleanup(mboSet);
        }
    }

    /**
     * Looks up a single Mbo by unique id and saves it if it was found.
     * @param userInfo User to run as
     * @param mboName Name of mbos to look up
     * @param uniqueId Unique id to use
     * @param visitor Visitor object
     * @return True if a matching Mbo was found and visited successfully.
     * @throws RemoteException
     * @throws MXException
     */
    public static boolean visitSingleMbo(@NotNull UserInfo userInfo,
                                         @NotNull String mboName,
                                         long uniqueId,
                                         @NotNull NotifyUtil.MboVisitor visitor)
                                      throws RemoteException, MXException {

        MboSetRemote mboSet = MXServer.getMXServer().getMboSet(mboName, userInfo);

        try {
            // No flags are set, so the visitor's changes are written by save; save runs only when
            // the record exists, and any visitor or save exception propagates after the set is
            // closed.
            MboRemote mbo = mboSet.getMboForUniqueId(uniqueId);

            if(mbo == null) {
                return false;

            } else {
                visitor.visit(mbo);
                mboSet.save();
                return true;
            }

        } finally {
            NotifyUtil.closeAndCleanup(mboSet);
        }
    }

    /**
     * Like visitSingleMbo but with retries on row update exceptions.
     * @param userInfo Maximo user info to use
     * @param mboName Mbo name
     * @param uniqueId Unique id
     * @param visitor Visitor to use
     * @param concurrentModificationRetries Number of retries
     * @return True if successful
     * @throws RemoteException
     * @throws MXException
     */
    public static boolean visitSingleMboWithRetry(@NotNull UserInfo userInfo,
                                                  @NotNull String mboName,
                                                  long uniqueId,
                                                  @NotNull NotifyUtil.MboVisitor visitor,
                                                  int concurrentModificationRetries)
                                      throws RemoteException, MXException {

        // Each attempt calls visitSingleMbo, which opens and closes its own MboSet, so every retry
        // works on a freshly loaded record.
        MXRowUpdateException rowUpdateExceptionToReport = null;
        boolean successful = false;
        MXRowUpdateException rowUpdateExceptionThisTime = null;

        // The loop ends on the first true result; because a missing record returns false rather
        // than throwing, the lookup is repeated until the retry count plus one lookups have run,
        // and then false is returned.
        for(int attempts = 0; !successful && attempts <= concurrentModificationRetries; attempts++) {
            try {
                successful = visitSingleMbo(userInfo, mboName, uniqueId, visitor);
                // A later success clears an earlier row update failure; for example, with one
                // retry, a failure followed by a success returns true without throwing.
                rowUpdateExceptionThisTime = null;

            } catch(MXRowUpdateException e) {
                // Other exception types are not caught and end the method at once.
                rowUpdateExceptionThisTime = e;
            }
        }

        // Only the outcome of the final attempt decides whether a row update exception is thrown.
        if(rowUpdateExceptionThisTime != null) {
            rowUpdateExceptionToReport = rowUpdateExceptionThisTime;
        }

        if(rowUpdateExceptionToReport != null) {
            throw rowUpdateExceptionToReport;
        }

        return successful;
    }

    public static boolean exists(@NotNull UserInfo userInfo, @NotNull String mboName, @NotNull String whereClause)
            throws java.rmi.RemoteException, MXException, SQLException {

        // Uses the same complete where clause as mboQuery, so the set's own restrictions are
        // included, and maps the object name to its entity name for the FROM clause; unlike
        // collectUniqueIds, SQLException propagates unwrapped.
        MaximoDD maximoDD = MXServer.getMXServer().getMaximoDD();
        MboSetInfo msi = maximoDD.getMboSetInfo(mboName);

        if(msi == null) {
            throw new MXUnknownObjectException("system", "unknownobject", new Object[]{mboName});
        }

        return DataUtils.existsQuery(userInfo, "SELECT 1 FROM " + msi.getEntityName() + " WHERE " + formCompleteWhere(userInfo, mboName, whereClause));
    }


    public static MboIterationResults visitMbosExhaustively(@NotNull UserInfo userInfo,
                                                            @NotNull String mboName,
                                                            @NotNull String whereClause,
                                                            @NotNull NotifyUtil.MboVisitor visitor)
                                                throws RemoteException, MXException {

        // Unlike visitMbos, an empty match still produces a results object, with zero counts and
        // no errors.
        ImmutableLongSet uniqueIds = collectUniqueIds(userInfo, mboName, whereClause);
        return visitMbosExhaustively(userInfo, mboName, uniqueIds, visitor);
    }

    public static MboIterationResults visitMbosExhaustively(@NotNull UserInfo userInfo,
                                                            @NotNull String mboName,
                                                            @NotNull Iterable<Long> uniqueIds,
                                                            @NotNull NotifyUtil.MboVisitor visitor)
                                                throws RemoteException, MXException {

        // Failed ids and their error entries are added together, so getErrors and
        // getMboIdsUnsuccessful stay in step.
        List<ErrorInfo> errorList = new ArrayList<ErrorInfo>();
        ImmutableLongSet.Builder successfulIds = new ImmutableLongSet.Builder();
        ImmutableLongSet.Builder errorIds = new ImmutableLongSet.Builder();

        // Read once and reused for every error entry and for the returned result.
        String uniqueIDName = MXServer.getMXServer().getMaximoDD().getMboSetInfo(mboName).getUniqueIDName();
        MboSetRemote mboSet = MXServer.getMXServer().getMboSet(mboName, userInfo);

        try {
            for(Long uniqueId: uniqueIds) {
                if(uniqueId == null) {
                    continue;
                }

                // Any exception, including one from a failing save, is recorded, and the loop goes
                // on to the next id.
                try {
                    visitor.visit(mboSet.getMboForUniqueId(uniqueId));
                    mboSet.save();

                    successfulIds.add(uniqueId);

                } catch(Exception e) {
                    errorIds.add(uniqueId);
                    errorList.add(new ErrorInfo(mboName, uniqueIDName, uniqueId, e));
                }

                // The set is cleared after both success and failure, so a failed record's unsaved
                // changes are not saved along with the next record.
                mboSet.clear();
            }

        } finally {
            NotifyUtil.closeAndCleanup(mboSet);
        }

        return new MboIterationResults(mboName, uniqueIDName, successfulIds.build(), errorIds.build(), errorList);
    }

    //
    // Deletion
    //
    public static class MboDeleter implements NotifyUtil.MboVisitor {
        /**
         * Passed unchanged to MboRemote.delete for every record; the no-argument constructor uses
         * 0.
         */
        private final long flags;

        public MboDeleter() {
            this(0);
        }

        public MboDeleter(long flags) {
            this.flags = flags;
        }

        @Override
        public void visit(MboRemote mbo) throws RemoteException, MXException {
            // The null check lets the deleter accept whatever getMboForUniqueId returned in
            // visitMbos and visitMbosExhaustively, passing over a missing record instead of
            // raising.
            if (mbo != null) {
                mbo.delete(flags);
            }
        }
    }

    /**
     * Deletes all Mbos that match the `whereClause`.
     * @param userInfo
     * @param mboName
     * @param whereClause
     * @return The number of records processed (this is as good as "deleted" because there is no
     *         way for the deletion visitor wrapper to know if the records were actually changed.)
     * @throws RemoteException
     * @throws MXException
     */
    public static int deleteIteratively(@NotNull UserInfo userInfo,
                                        @NotNull String mboName,
                                        @NotNull String whereClause)
                             throws RemoteException, MXException {

        // Each record is deleted and saved on its own through visitMbos, so the first failure
        // stops the run with the earlier deletions already saved.
        return visitMbos(userInfo, mboName, whereClause, new MboDeleter());
    }

    /**
     * Deletes as many rows as possible and returns the sets of ids that were deleted/not deleted.
     * @param userInfo
     * @param mboName
     * @param whereClause
     * @param flags
     * @return The results of the deletion
     * @throws RemoteException
     * @throws MXException
     */
    public static MboIterationResults deleteExhaustively(@NotNull UserInfo userInfo,
                                                         @NotNull String mboName,
                                                         @NotNull String whereClause,
                                                         long flags)
                                              throws RemoteException, MXException {

        // The given flags apply to every delete, and failures are collected per id instead of
        // stopping the run.
        return visitMbosExhaustively(userInfo, mboName, whereClause, new MboDeleter(flags));
    }

    public static boolean deleteSingleMbo(@NotNull UserInfo userInfo, @NotNull String mboName, long uniqueId)
                           throws RemoteException, MXException {

        // Returns false when no record has the id; otherwise the deletion is saved before true is
        // returned.
        return visitSingleMbo(userInfo, mboName, uniqueId, new MboDeleter());
    }

    //
    // Utilities
    //
    @NotNull
    public static String getUniqueIdAttribute(@NotNull String mboName) throws RemoteException, MXUnknownObjectException {
        // Uses the same data dictionary lookup as collectUniqueIds, without querying any rows.
        MaximoDD maximoDD = (MaximoDD)MXServer.getMXServer().getFromMaximoCache("MAXIMODD");
        MboSetInfo msi = maximoDD.getMboSetInfo(mboName);

        if(msi == null) {
            throw new MXUnknownObjectException("system", "unknownobject", new Object[] { mboName });
        }

        return msi.getUniqueIDName();
    }

    /**
     * Searches the owner chain starting from the given record's owner, so the record itself is
     * never returned even when it is based on ownerType.
     */
    @Nullable
    public static MboRemote findOwnerOfType(@Nullable MboRemote mbo, @NotNull String ownerType) throws java.rmi.RemoteException {
        if(mbo == null) {
            return null;
        }

        MboRemote current = mbo.getOwner();

        while(current != null) {
            if(current.isBasedOn(ownerType)) {
                return current;
            }

            MboRemote next = current.getOwner();
            // Stops when a record is its own owner or the chain leads back to the starting record,
            // so such a cycle ends with null instead of looping.
            if(next == current || next == mbo) {
                return null;
            }

            current = next;
        }

        return null;
    }

    /*
     * Combines the given where clause with the Mbo set's own restrictions and formats it for the user.
     */
    protected static String formCompleteWhere(@NotNull UserInfo userInfo, @NotNull String mboName, @Nullable String whereClause)
                                  throws MXException, java.rmi.RemoteException {
        // A throwaway MboSet is used only so the framework can merge the caller's clause with the
        // set's own restrictions; it is never fetched from and is closed in finally.
        MboSetRemote tempSet = MXServer.getMXServer().getMboSet(mboName, userInfo);
        try {
            tempSet.setWhere(whereClause);

            String completeWhere = tempSet.getCompleteWhere();
            // The merged clause is formatted for the user here, because mboQuery and exists place
            // it directly into SQL text.
            return new SqlFormat(userInfo, completeWhere).format();
        } finally {
            tempSet.close();
        }
    }
}
