package com.vallezo.maximo.notify.util.db

import java.sql.Connection
import java.util.concurrent.ConcurrentHashMap
import psdi.security.ConnectionKey
import psdi.server.MXServer

/**
 * The host's own database: connections are borrowed from the host's DBManager under a system
 * connection key and given back by that key on release. The host owns them, so destroy does nothing.
 */
class DefaultDbAccessor : DbAccessorBase() {

    /**
     * The key each borrowed connection was obtained with, since the host frees connections by key.
     */
    private val keys = ConcurrentHashMap<Connection, ConnectionKey>()

    override val dbServerType: DbServerType by lazy { useConn { conn -> DbServerType.identify(conn) } }

    override fun isMaximoDB(): Boolean = true

    override fun destroy() {
    }

    override fun obtain(): Connection {
        val dbManager = MXServer.getMXServer().getDBManager()
        val key = dbManager.getSystemConnectionKey()
        return dbManager.getConnection(key).also { keys[it] = key }
    }

    override fun release(conn: Connection) {
        keys.remove(conn)?.let { MXServer.getMXServer().getDBManager().freeConnection(it) }
    }

    companion object {
        @JvmStatic
        fun identifyMaximoDbType(): DbServerType = DbConnectionManager.getInstance().maximoConnection.dbServerType
    }
}
