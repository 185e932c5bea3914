package com.vallezo.maximo.notify.util.db;

import com.vallezo.maximo.notify.util.PropUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Holds the add-on's two database accessors: the host's own database, and the database of the
 * queues. The queues live in the host's database unless informer.queue.db.url names another one by
 * its JDBC URL: a jdbc:sqlite: URL gives a SQLite file, any other URL a connection pool that logs
 * in with informer.queue.db.user and informer.queue.db.password. The driver is the one registered
 * for the URL. Each accessor is built on first use and kept.
 */
public class DbConnectionManager {

    public static final DbConnectionManager instance = new DbConnectionManager();

    private DbConnectionAccessor maximoConnection;
    private DbConnectionAccessor queueConnection;

    private DbConnectionManager() {
    }

    public static DbConnectionManager getInstance() {
        return instance;
    }

    public synchronized DbConnectionAccessor getMaximoConnection() {
        if (maximoConnection == null) {
            maximoConnection = new DefaultDbAccessor();
        }
        return maximoConnection;
    }

    public synchronized DbConnectionAccessor getQueueConnection() throws SQLException {
        if (queueConnection == null) {
            final String url = PropUtils.getMaxProp("informer.queue.db.url", null);
            if (url == null) {
                queueConnection = getMaximoConnection();
            } else {
                final String driverClassName = DriverManager.getDriver(url).getClass().getName();
                if (url.startsWith("jdbc:sqlite:")) {
                    queueConnection = new SqliteDbConnectionAccessor(url, driverClassName);
                } else {
                    final String user = PropUtils.getMaxProp("informer.queue.db.user", null);
                    final String password = PropUtils.getMaxProp("informer.queue.db.password", null);
                    final DbServerType serverType;
                    try (Connection conn = DriverManager.getConnection(url, user, password)) {
                        serverType = DbServerType.identify(conn);
                    }
                    // Same commit behaviour as connections of the host's database: the queue code
                    // commits its own work.
                    queueConnection = new TomcatPoolDbConnectionAccessor(serverType, driverClassName, url, user, password,
                            1, 1, 10, 20, null, false);
                }
            }
        }
        return queueConnection;
    }
}
