/*
 * Runs the self test by calling execute on the bean's non-persistent set and then firing a
 * data-changed event so the shown rows refresh.
 */
package com.vallezo.maximo.webclient.beans.notify

import java.rmi.RemoteException
import psdi.mbo.NonPersistentMboSetRemote
import psdi.util.MXException
import psdi.webclient.system.beans.DataBean

class SelfTestDataBean : DataBean() {

    @Throws(MXException::class, RemoteException::class)
    fun runtest(): Int {
        val bnsMboSet = mboSetRemote as NonPersistentMboSetRemote
        bnsMboSet.execute()
        fireDataChangedEvent()
        return 1
    }

}
