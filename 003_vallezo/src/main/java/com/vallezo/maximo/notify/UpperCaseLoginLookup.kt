/*
 * Binds the login ID upper-cased to parameter 1 as MAXUSER.LOGINID; a null ID throws
 * NullPointerException before binding.
 */
package com.vallezo.maximo.notify

import psdi.mbo.SqlFormat

internal class UpperCaseLoginLookup(private val loginId: String?) : (SqlFormat) -> Unit {
    override fun invoke(sqlFormat: SqlFormat) {
        sqlFormat.setObject(1, "MAXUSER", "LOGINID", loginId!!.uppercase())
    }
}
