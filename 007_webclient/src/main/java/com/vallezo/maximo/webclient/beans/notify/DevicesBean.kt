/*
 * Web client bean whose test action sends a test push to the current device record and then shows
 * a message box naming its DEVICEUID.
 */
package com.vallezo.maximo.webclient.beans.notify

import com.vallezo.maximo.notify.PushDevice
import java.rmi.RemoteException
import psdi.util.MXException
import psdi.webclient.system.beans.DataBean

class DevicesBean : DataBean() {

    @Throws(RemoteException::class, MXException::class)
    fun test(): Int {
        val mbo = mbo
        if (mbo != null && mbo is PushDevice) {
            val pd = mbo as PushDevice
            pd.pushTestMessage(0)

            clientSession.showMessageBox("informer", "pushTestSuccess", arrayOf<String>(pd.getString("DEVICEUID")))
        }
        return 1
    }
}
