/*
 * Wraps a Tomcat JDBC connection pool as a DbAccessorBase. The constructor builds the pool from
 * the given driver, URL, credentials and sizing. obtain borrows a connection, release gives it
 * back by closing it, and destroy shuts the pool down. Whether the target is the Maximo database
 * is worked out on the first isMaximoDB call and cached after that.
 */
package com.vallezo.maximo.notify.util.db

import com.vallezo.maximo.notify.util.PropUtil
import com.vallezo.maximo.notify.util.queryForExists
import java.sql.Connection
import org.apache.tomcat.jdbc.pool.DataSource
import org.apache.tomcat.jdbc.pool.PoolProperties
import org.apache.tomcat.jdbc.pool.interceptor.ConnectionState
import org.apache.tomcat.jdbc.pool.interceptor.StatementCache

class TomcatPoolDbConnectionAccessor(override val dbServerType: DbServerType, jdbcDriverClassName: String,
        jdbcString: String, dbUser: String?, dbPass: String?, poolInit: Int, poolMinIdle: Int, poolMaxIdle: Int,
        poolMaxActive: Int, validationQuery: String?, autoCommit: Boolean) : DbAccessorBase() {

    /**
     * The target counts as Maximo when the URL and user equal the mxe.db.url and mxe.db.user
     * properties. Otherwise a borrowed connection must run a query on maxvars without throwing,
     * whatever rows the query returns.
     */
    private val maximoDbCheck by lazy {
        if (jdbcString == PropUtil.getProp("mxe.db.url")?.asString() &&
                dbUser == PropUtil.getProp("mxe.db.user")?.asString()) {
            true
        } else {
            useConn { runCatching { it.queryForExists("SELECT 1 FROM maxvars") }.isSuccess }
        }
    }

    private val dataSource = DataSource(PoolProperties()
            .also {
                it.url = jdbcString
                it.driverClassName = jdbcDriverClassName
                it.username = dbUser
                it.password = dbPass
                it.defaultAutoCommit = autoCommit
                // Connections are checked only when they are borrowed, not while they sit idle.
                it.isTestWhileIdle = false
                it.isTestOnBorrow = true
                it.validationQuery = validationQuery
                it.initialSize = poolInit
                it.minIdle = poolMinIdle
                it.maxIdle = poolMaxIdle
                it.maxActive = poolMaxActive
                it.jdbcInterceptors = arrayOf(ConnectionState::class.java.name,
                        "${StatementCache::class.java.name}(max=50)").joinToString(";")
            })

    override fun isMaximoDB(): Boolean = maximoDbCheck

    /**
     * If borrowing throws AbstractMethodError, testing on borrow is switched off for the whole
     * pool, not just for this call, and the borrow is tried once more.
     */
    override fun obtain(): Connection = try {
        dataSource.connection
    } catch (e: AbstractMethodError) {
        // Disable testing of connection on borrow
        dataSource.poolProperties.isTestOnBorrow = false
        dataSource.connection
    }

    /**
     * Closing a pooled connection returns it to the pool, and failures are logged, not rethrown.
     */
    override fun release(conn: Connection) {
        try {
            conn.close()
        } catch (e: Exception) {
            LOGGER.error("Error closing Connection", e)
        }
    }

    override fun destroy() {
        dataSource.close()
    }

}
