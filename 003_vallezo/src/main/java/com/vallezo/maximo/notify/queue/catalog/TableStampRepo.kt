package com.vallezo.maximo.notify.queue.catalog

import com.vallezo.maximo.notify.util.db.DbConnectionAccessor
import com.vallezo.maximo.notify.util.db.DbConnectionManager

/**
 * Looks up the accessor through DbConnectionManager on every call. Nothing is cached here.
 */
fun getDbAccessor(): DbConnectionAccessor = DbConnectionManager.getInstance().maximoConnection
