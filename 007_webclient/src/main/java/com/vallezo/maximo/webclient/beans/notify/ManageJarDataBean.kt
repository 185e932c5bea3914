/*
 * Starts a browser download of the current record's jar by opening a notifyexport URL built from
 * the record's unique ID.
 */
package com.vallezo.maximo.webclient.beans.notify

import psdi.webclient.system.beans.DataBean

class ManageJarDataBean : DataBean() {

    fun jardownload(): Int {
        val contextPath = clientSession.contextPath
        val exportUrl = contextPath + "/notifyexport/jar/?id=" + mbo.uniqueIDValue
        app.openURL(exportUrl, true, "_download", null)
        return 1
    }
}
