/*
 * Lets an MboSetRemote close through use: cleanup first, then clear.
 */
package com.vallezo.maximo.notify.util

import java.io.Closeable

import psdi.mbo.MboSetRemote

class MboSetRemoteClosableWrapper<T : MboSetRemote>(val mboSet: T) : Closeable {
    override fun close() { mboSet.cleanup(); mboSet.clear(); }
}
