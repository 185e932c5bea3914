/*
 * Runs SQL against the Maximo database through the server's DBManager, borrowing a pooled
 * connection by either the caller's connection key or the system key and freeing it in a finally
 * block. Callers pass a ResultSetHandler or DbConnectionCallback; the helpers open the statement
 * and result set, hand them over, and close them in reverse order. dbConn and systemDbConn roll
 * back pending work before and after each callback, so only work the callback commits persists.
 * The ByMbo variants first map an object name to its table through the cached data dictionary, and
 * the in-clause builders bind values through SqlFormat placeholders.
 */
package com.vallezo.maximo.notify.util.db;

import com.vallezo.maximo.notify.util.ImmutableLongSet;
import com.vallezo.maximo.notify.util.NotifyUtil;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import psdi.mbo.MaximoDD;
import psdi.mbo.MboSetInfo;
import psdi.mbo.SqlFormat;
import psdi.security.ConnectionKey;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXUnknownObjectException;

public class DataUtils {

    /**
     * Resolves moduleName to its MboSetInfo and queries that object's entity table, so callers can
     * pass an object name instead of a physical table name.
     */
    public static <T> T queryByMbo(final @NotNull UserInfo userInfo, final @NotNull String moduleName, final @Nullable String[] columns, final @Nullable String whereClause, final @Nullable String ordering, final @NotNull ResultSetHandler<T> resultSetHandler) throws RemoteException, MXException, SQLException {
        final MaximoDD dd = (MaximoDD) MXServer.getMXServer().getFromMaximoCache("MAXIMODD");
        final MboSetInfo msi = dd.getMboSetInfo(moduleName);
        if (msi == null) {
            // An unknown object name fails here before any connection is borrowed.
            throw new MXUnknownObjectException("system", "unknownobject", new Object[]{moduleName});
        }

        return query(userInfo, msi.getEntityName(), columns, whereClause, ordering, resultSetHandler);
    }

    /**
     * Borrows the user's pooled connection, builds and runs the SELECT, passes the open result set
     * to the handler, and returns whatever the handler returns.
     */
    public static <T> T query(final @NotNull UserInfo userInfo, final @NotNull String tbName, final @Nullable String[] columns, final @Nullable String whereClause, final @Nullable String ordering, final @NotNull ResultSetHandler<T> resultSetHandler) throws RemoteException, MXException, SQLException {
        final DBManager dbManager = MXServer.getMXServer().getDBManager();
        final ConnectionKey connectionKey = userInfo.getConnectionKey();

        final Connection conn = dbManager.getConnection(connectionKey);
        try {
            final Statement statement = conn.createStatement();
            try {
                // The where clause is formatted with the user's info before it goes into the
                // query.
                final String whereClauseFormatted = new SqlFormat(userInfo, whereClause).format();

                final ResultSet rs = directQuery(statement, tbName, columns, whereClauseFormatted, ordering);
                try {
                    // The result set is closed as soon as the handler returns, so the handler must
                    // read everything it needs before returning and must not keep the ResultSet.
                    return resultSetHandler.useResultSet(rs);
                } finally {
                    rs.close();
                }
            } finally {
                NotifyUtil.close(statement);
            }
        } finally {
            // The connection is freed even when building or running the query throws.
            dbManager.freeConnection(connectionKey);
        }
    }

    /**
     * Assembles the SELECT text, formats it with SqlFormat without user info, and runs it on the
     * given statement. For columns {a,b}, table T, where x=1 and ordering a, the text is "SELECT
     * a,b FROM T WHERE x=1 ORDER BY a". The caller owns the statement and the returned result set.
     */
    public static ResultSet directQuery(final @NotNull Statement statement, final @NotNull String tbName, final @Nullable String[] columns, final @Nullable String whereClause, final @Nullable String ordering) throws SQLException {
        final StringBuilder sb = new StringBuilder();
        sb.append("SELECT ");
        // A null or empty column array selects every column with "*".
        if (columns == null || columns.length < 1) {
            sb.append("*");
        } else {
            boolean first = true;
            for (final String mCol : columns) {
                if (first) {
                    first = false;
                } else {
                    sb.append(",");
                }

                sb.append(mCol);
            }
        }
        sb.append(" FROM ").append(tbName);
        // Blank or null where and ordering strings add no clause, so the query returns all rows in
        // database order.
        if (whereClause != null && !whereClause.trim().isEmpty()) {
            sb.append(" WHERE ").append(whereClause);
        }

        if (ordering != null && !ordering.trim().isEmpty()) {
            sb.append(" ORDER BY ").append(ordering);
        }

        final String query = new SqlFormat(sb.toString()).format();
        return statement.executeQuery(query);

    }

    public static ImmutableLongSet collectUniqueIdsByMbo(final @NotNull UserInfo userInfo, final @NotNull String moduleName, final @NotNull String whereClause) throws RemoteException, MXException, SQLException {
        final MaximoDD dd = (MaximoDD) MXServer.getMXServer().getFromMaximoCache("MAXIMODD");
        final MboSetInfo msi = dd.getMboSetInfo(moduleName);
        if (msi == null) {
            throw new MXUnknownObjectException("system", "unknownobject", new Object[]{moduleName});
        }

        // Reads the object's unique-id column, so the set holds one value per row that matches
        // whereClause.
        return collectUniqueLongs(userInfo, msi.getEntityName(), msi.getUniqueIDName(), whereClause);
    }

    public static ImmutableLongSet collectUniqueLongsByMbo(final @NotNull UserInfo userInfo, final @NotNull String moduleName, final @NotNull String targetAttribute, final @NotNull String whereClause) throws RemoteException, MXException, SQLException {
        final MaximoDD dd = (MaximoDD) MXServer.getMXServer().getFromMaximoCache("MAXIMODD");
        final MboSetInfo msi = dd.getMboSetInfo(moduleName);
        if (msi == null) {
            throw new MXUnknownObjectException("system", "unknownobject", new Object[]{moduleName});
        }

        return collectUniqueLongs(userInfo, msi.getEntityName(), targetAttribute, whereClause);
    }

    /**
     * Selects only targetAttribute from tbName and feeds each row's value into an ImmutableLongSet
     * builder.
     */
    public static ImmutableLongSet collectUniqueLongs(final @NotNull UserInfo userInfo, final @NotNull String tbName, final @NotNull String targetAttribute, final @NotNull String whereClause) throws RemoteException, MXException, SQLException {
        return query(userInfo, tbName, new String[]{targetAttribute}, whereClause, null, new ResultSetHandler<ImmutableLongSet>() {
            @Override
            public ImmutableLongSet useResultSet(final @NotNull ResultSet resultSet) throws RemoteException, MXException, SQLException {
                final ImmutableLongSet.Builder longSetBuilder = new ImmutableLongSet.Builder();
                // The column index is looked up once by name, so targetAttribute must be a plain
                // column name that the result set can find.
                final int idxId = resultSet.findColumn(targetAttribute);
                while (resultSet.next()) {
                    // JDBC getLong returns 0 for SQL NULL, so null column values arrive as 0.
                    longSetBuilder.add(resultSet.getLong(idxId));
                }

                return longSetBuilder.build();
            }
        });
    }

    /**
     * Builds a query for the notifyid of each isnotify row whose notifynum is one of the given
     * names. An empty list yields the clause 1=2, so the query matches no rows.
     */
    public static String formNotifyIdQuery(final @NotNull List<String> notifyProfileNames) throws RemoteException, MXException {
        final String sqlStr = "SELECT notifyid FROM isnotify WHERE " + formSafeInClause("notifynum", "ISNOTIFY", "NOTIFYNUM", notifyProfileNames);
        return new SqlFormat(sqlStr).format();
    }

    /**
     * Produces "px IN (:1,:2,...)" with one numbered placeholder per value, then binds each value
     * to its placeholder through SqlFormat using mboTb.mboFld as the type source. For px notifynum
     * and values [A, B], the text before binding is "notifynum IN (:1,:2)".
     */
    public static String formSafeInClause(final String px, final String mboTb, final String mboFld, final List<String> values) throws RemoteException, MXException {
        // With no values the clause is the always-false 1=2, so the surrounding query matches
        // nothing instead of producing an empty IN list, which would be invalid SQL.
        if (values == null || values.size() < 1) {
            return new SqlFormat("1=2").format();
        }

        final StringBuilder sb = new StringBuilder();
        sb.append(px).append(" IN (");
        for (int i = 1; i <= values.size(); i++) {
            final String idx = ":" + i;
            if (i > 1) {
                sb.append(",");
            }
            sb.append(idx);
        }
        sb.append(")");

        final SqlFormat sqlf = new SqlFormat(sb.toString());

        // Placeholders are 1-based while the list is 0-based, so :1 takes values.get(0).
        for (int i = 1; i <= values.size(); i++) {
            sqlf.setObject(i, mboTb, mboFld, values.get(i - 1));
        }

        return sqlf.format();
    }

    public static String formSafeNotInClause(final String px, final String mboTb, final String mboFld, final String[] values) throws RemoteException, MXException {
        return formSafeNotInClause(px, mboTb, mboFld, Arrays.asList(values));
    }

    /**
     * Same placeholder-and-bind scheme as formSafeInClause, but with NOT IN.
     */
    public static String formSafeNotInClause(final String px, final String mboTb, final String mboFld, final List<String> values) throws RemoteException, MXException {
        if (values == null || values.size() < 1) {
            // nothing to exclude, so every row matches
            return new SqlFormat("1=1").format();
        }

        final StringBuilder sb = new StringBuilder();
        sb.append(px).append(" NOT IN (");
        for (int i = 1; i <= values.size(); i++) {
            final String idx = ":" + i;
            if (i > 1) {
                sb.append(",");
            }
            sb.append(idx);
        }
        sb.append(")");

        final SqlFormat sqlf = new SqlFormat(sb.toString());

        for (int i = 1; i <= values.size(); i++) {
            sqlf.setObject(i, mboTb, mboFld, values.get(i - 1));
        }

        return sqlf.format();
    }

    /**
     * Like dbConn, but borrows through the system connection key instead of a user's key.
     */
    public static <T> T systemDbConn(final @NotNull DbConnectionCallback<T> con) throws RemoteException, MXException, SQLException {
        final DBManager dbManager = MXServer.getMXServer().getDBManager();
        final ConnectionKey connectionKey = dbManager.getSystemConnectionKey();

        try {
            final Connection conn = dbManager.getConnection(connectionKey);
            try {
                // A non-autocommit pooled connection may carry uncommitted work from an earlier
                // user. Rolling it back first gives the callback a clean transaction.
                if (!conn.getAutoCommit()) {
                    conn.rollback();
                }

                return con.useConnection(conn, DbServerType.identify(conn));
            } finally {
                // Any work the callback did not commit is discarded before the connection returns
                // to the pool.
                if (!conn.getAutoCommit()) {
                    conn.rollback();
                }
            }
        } finally {
            dbManager.freeConnection(connectionKey);
        }
    }

    /**
     * Runs sqlQuery as-is on the system connection; the text is formatted without user info.
     */
    public static <T> T systemRawQuery(final @NotNull String sqlQuery, final @NotNull ResultSetHandler<T> resultSetHandler) throws RemoteException, MXException, SQLException {
        return systemDbConn(new DbConnectionCallback<T>() {
            @Override
            public T useConnection(final @NotNull Connection conn, final @NotNull DbServerType serverType) throws RemoteException, MXException, SQLException {
                final Statement stmt = conn.createStatement();
                try {
                    // The statement and result set are closed in reverse order of opening, even
                    // when the handler throws.
                    final ResultSet rs = stmt.executeQuery(new SqlFormat(sqlQuery).format());
                    try {
                        return resultSetHandler.useResultSet(rs);
                    } finally {
                        rs.close();
                    }
                } finally {
                    stmt.close();
                }
            }
        });
    }

    /**
     * Returns true when the query yields at least one row; the handler reads only the first row.
     */
    public static boolean systemExistsQuery(final @NotNull String query) throws RemoteException, MXException, SQLException {
        return systemRawQuery(query, new ResultSetHandler<Boolean>() {
            @Override
            public Boolean useResultSet(final @NotNull ResultSet resultSet) throws SQLException {
                return resultSet.next();
            }
        });
    }

    /**
     * Same as systemExistsQuery, but the query runs on the user's connection and is formatted with
     * the user's info.
     */
    public static boolean existsQuery(final @NotNull UserInfo userInfo, final @NotNull String query) throws RemoteException, MXException, SQLException {
        return rawQuery(userInfo, query, new ResultSetHandler<Boolean>() {
            @Override
            public Boolean useResultSet(final @NotNull ResultSet resultSet) throws SQLException {
                return resultSet.next();
            }
        });
    }

    /**
     * Runs a full SQL text on the user's connection. Formatting with userInfo lets SqlFormat
     * resolve the text for that user.
     */
    public static <T> T rawQuery(final @NotNull UserInfo userInfo, final @NotNull String sqlQuery, final @NotNull ResultSetHandler<T> resultSetHandler) throws RemoteException, MXException, SQLException {
        return dbConn(userInfo, new DataUtils.DbConnectionCallback<T>() {
            @Override
            public T useConnection(final @NotNull Connection conn, final @NotNull DbServerType serverType) throws RemoteException, MXException, SQLException {
                final Statement stmt = conn.createStatement();
                try {
                    final ResultSet rs = stmt.executeQuery(new SqlFormat(userInfo, sqlQuery).format());
                    try {
                        return resultSetHandler.useResultSet(rs);
                    } finally {
                        rs.close();
                    }
                } finally {
                    stmt.close();
                }
            }
        });
    }

    /**
     * Executes an insert, update or delete on the system connection and returns the affected-row
     * count.
     */
    public static int systemRawCUD(final @NotNull String sqlStatement) throws RemoteException, MXException, SQLException {
        return systemDbConn(new DataUtils.DbConnectionCallback<Integer>() {
            @Override
            public Integer useConnection(final @NotNull Connection conn, final @NotNull DbServerType serverType) throws SQLException {
                final Statement stmt = conn.createStatement();
                final int result;
                try {
                    result = stmt.executeUpdate(new SqlFormat(sqlStatement).format());
                } finally {
                    stmt.close();
                }

                // COMMIT
                if(!conn.getAutoCommit()) {
                    // The commit has to happen inside the callback, because systemDbConn rolls
                    // back any uncommitted work in its finally block.
                    conn.commit();
                }

                return result;
            }
        });
    }

    /**
     * User-connection version of systemRawCUD. It commits inside the callback for the same reason,
     * before dbConn's closing rollback.
     */
    public static int rawCUD(final @NotNull UserInfo userInfo, final @NotNull String sqlStatement) throws RemoteException, MXException, SQLException {
        return dbConn(userInfo, new DbConnectionCallback<Integer>() {
            @Override
            public Integer useConnection(final @NotNull Connection conn, final @NotNull DbServerType serverType) throws SQLException {
                final Statement stmt = conn.createStatement();
                final int result;
                try {
                    result = stmt.executeUpdate(new SqlFormat(userInfo, sqlStatement).format());
                } finally {
                    stmt.close();
                }

                // COMMIT
                if(!conn.getAutoCommit()) {
                    conn.commit();
                }

                return result;
            }
        });
    }

    /**
     * Borrows the user's pooled connection, gives the callback the connection together with the
     * detected server type, and frees the connection afterwards. Transaction handling matches
     * systemDbConn.
     */
    public static <T> T dbConn(final @NotNull UserInfo userInfo, final @NotNull DbConnectionCallback<T> con) throws RemoteException, MXException, SQLException {
        final DBManager dbManager = MXServer.getMXServer().getDBManager();
        final ConnectionKey connectionKey = userInfo.getConnectionKey();

        try {
            final Connection conn = dbManager.getConnection(connectionKey);
            try {
                // Discards any uncommitted work already on the pooled connection before the
                // callback sees it.
                if (!conn.getAutoCommit()) {
                    conn.rollback();
                }

                return con.useConnection(conn, DbServerType.identify(conn));
            } finally {
                // Anything the callback left uncommitted is rolled back here, so only an explicit
                // commit inside the callback persists.
                if (!conn.getAutoCommit()) {
                    conn.rollback();
                }
            }
        } finally {
            dbManager.freeConnection(connectionKey);
        }
    }

    /**
     * Callback shape that receives a connection and its server type but returns no result.
     */
    public interface DbConnectionConsumer {
        void useConnection(final @NotNull Connection conn, final @NotNull DbServerType serverType) throws RemoteException, MXException, SQLException;
    }

    /**
     * Receives an open connection and its server type and returns a result. The helper that calls
     * it owns the connection and frees it, so the callback must not close it.
     */
    public interface DbConnectionCallback<ReturnType> {
        ReturnType useConnection(final @NotNull Connection conn, final @NotNull DbServerType serverType) throws RemoteException, MXException, SQLException;
    }

    /**
     * Reads from an open result set; the calling helper closes the set once the handler returns.
     */
    public interface ResultSetHandler<ReturnType> {
        ReturnType useResultSet(final @NotNull ResultSet resultSet) throws RemoteException, MXException, SQLException;
    }

    /**
     * Deletes the dependent records of the record with the given id, and may throw any exception.
     */
    public interface CascadeDeletion {
        void deleteChildrenOf(final Long uid) throws Exception;
    }
}
