/*
 * Acts as a function that binds the login ID unchanged, null included, to parameter 1 as
 * MAXUSER.LOGINID.
 */
package com.vallezo.maximo.notify

import psdi.mbo.SqlFormat

internal class LoginLookupAlt(private val loginId: String?) : (SqlFormat) -> Unit {
    override fun invoke(sqlFormat: SqlFormat) {
        sqlFormat.setObject(1, "MAXUSER", "LOGINID", loginId)
    }
}
