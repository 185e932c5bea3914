/*
 * Stand-in for the host's psdi.server.DBManager: JDBC connections to the host database. getConnection holds one
 * connection per connection key and thread, not in auto-commit mode (its users commit), until freeConnection.
 * No pool. The host's database servers take "DELETE <table> ..." without FROM, PostgreSQL does not: the
 * connections handed out (and their statements) add FROM to such a DELETE before PostgreSQL sees it; no other SQL
 * is rewritten. Text columns stand for the host's CLOBs: their result sets answer getClob with the column's text.
 */
package psdi.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.sql.rowset.serial.SerialClob;

import psdi.security.ConnectionKey;

public class DBManager {
    private final String url;
    private final Properties credentials = new Properties();
    private final ThreadLocal<Map<ConnectionKey, Connection>> held = ThreadLocal.withInitial(HashMap::new);
    private ConnectionKey systemKey;

    DBManager(Properties settings, ConnectionKey systemKey) throws SQLException {
        this.url = settings.getProperty("mxe.db.url");
        credentials.setProperty("user", settings.getProperty("mxe.db.user", ""));
        credentials.setProperty("password", settings.getProperty("mxe.db.password", ""));
        this.systemKey = systemKey;
        String driver = settings.getProperty("mxe.db.driver");
        if (driver != null && !driver.isEmpty()) {
            try {
                Class.forName(driver);
            } catch (ClassNotFoundException e) {
                throw new SQLException("JDBC driver not found: " + driver, e);
            }
        }
    }

    /** A new connection in auto-commit mode, for callers that close it themselves. */
    public Connection newConnection() throws SQLException {
        return hostForms(DriverManager.getConnection(url, credentials), Connection.class);
    }

    /** The object behind a proxy that adds FROM to "DELETE <table>" in the SQL text its methods take, answers getClob
     * of a result set with the text, and wraps the statements and result sets it gives likewise. */
    private static <T> T hostForms(Object target, Class<T> type) {
        return type.cast(Proxy.newProxyInstance(DBManager.class.getClassLoader(), new Class<?>[] {type}, (proxy, m, args) -> {
            if (m.getName().equals("equals")) return proxy == args[0];
            if (target instanceof ResultSet && m.getName().equals("getClob")) {
                String text = args[0] instanceof String ? ((ResultSet) target).getString((String) args[0]) : ((ResultSet) target).getString((Integer) args[0]);
                return text == null ? null : new SerialClob(text.toCharArray());
            }
            if (args != null && args.length > 0 && args[0] instanceof String && !m.getName().startsWith("get")
                    && !m.getName().startsWith("set")) {
                args[0] = ((String) args[0]).replaceFirst("(?i)^(\\s*delete)\\s+(?!from\\s)", "$1 from ");
            }
            Object r;
            try {
                r = m.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            return r instanceof ResultSet ? hostForms(r, ResultSet.class) : r instanceof java.sql.Statement && m.getReturnType().isInterface()
                    ? hostForms(r, m.getReturnType().asSubclass(java.sql.Statement.class)) : r;
        }));
    }

    /** On PostgreSQL, creates the settings' database when the server answers that it does not exist. */
    void createDatabaseIfMissing() throws SQLException {
        try {
            newConnection().close();
        } catch (SQLException e) {
            int slash = url.lastIndexOf('/');
            if (!"3D000".equals(e.getSQLState()) || !url.startsWith("jdbc:postgresql:")) throw e;
            String db = url.substring(slash + 1).replaceAll("\\?.*", "");
            try (Connection c = DriverManager.getConnection(url.substring(0, slash + 1) + "postgres", credentials);
                 java.sql.Statement st = c.createStatement()) {
                st.execute("create database \"" + db.replace("\"", "") + "\"");
            }
        }
    }

    /** A new key of the system user on each call, so that nested users of system connections don't share one. */
    public ConnectionKey getSystemConnectionKey() { return new ConnectionKey(systemKey.getUserInfo()); }

    void setSystemConnectionKey(ConnectionKey key) { systemKey = key; }

    /** The connection held for the key in this thread, opened on first use; freeConnection gives it back. */
    public Connection getConnection(ConnectionKey key) {
        try {
            Connection c = held.get().get(key);
            if (c == null || c.isClosed()) {
                c = newConnection();
                c.setAutoCommit(false);
                held.get().put(key, c);
            }
            return c;
        } catch (SQLException e) {
            throw new IllegalStateException("No connection to " + url + ": " + e.getMessage(), e);
        }
    }

    public void freeConnection(ConnectionKey key) {
        Connection c = held.get().remove(key);
        if (c != null) {
            try {
                if (!c.getAutoCommit()) c.rollback();
                c.close();
            } catch (SQLException ignored) {
                // the connection is dropped either way
            }
        }
    }

    public String getUrl() { return url; }
}
