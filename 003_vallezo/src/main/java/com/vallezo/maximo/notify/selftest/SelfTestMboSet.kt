package com.vallezo.maximo.notify.selftest

import com.vallezo.maximo.notify.util.asSequence
import psdi.mbo.Mbo
import psdi.mbo.MboRemote
import psdi.mbo.MboServerInterface
import psdi.mbo.MboSet
import psdi.mbo.NonPersistentMboSet
import psdi.util.MXApplicationException

/**
 * Since this object is non persistent, we have to provide the non-abstract implementation of it before
 * it can be used.
 */
internal class SelfTestMboSet(ms: MboServerInterface) : NonPersistentMboSet(ms){

    //Return a new instance of the custom Mbo object
    override fun getMboInstance(owner: MboSet?): Mbo {
        return SelfTestMbo(owner)
    }

    /**
     * Override setup so we have the opportunity to check for a missing owner
     */
    override fun setup(): MboRemote {
        return when(owner){
            // Without an owner there is no profile to test, so setup fails with the
            // selftest.noprofile message instead of building an empty set.
            null -> throw MXApplicationException("informer", "selftest.noprofile")
            else -> super.setup()
        }
    }

    override fun execute() {
        // Runs every member in set order; the cast holds because getMboInstance only creates
        // SelfTestMbo.
        asSequence().forEach { (it as SelfTestMbo).execute() }
    }
}
