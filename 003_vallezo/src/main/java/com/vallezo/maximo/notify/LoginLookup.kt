/*
 * Acts as a function that fills SQL parameter 1 with the login ID, typed as MAXUSER.LOGINID.
 */
package com.vallezo.maximo.notify

import psdi.mbo.SqlFormat

internal class LoginLookup(private val loginId: String?) : (SqlFormat) -> Unit {
    override fun invoke(sqlFormat: SqlFormat) {
        sqlFormat.setObject(1, "MAXUSER", "LOGINID", loginId)
    }
}
