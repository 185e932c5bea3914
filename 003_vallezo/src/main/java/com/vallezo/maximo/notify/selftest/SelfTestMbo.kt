/*
 * Non-persistent Maximo business object that runs a notification self-test on demand and stores
 * its outcome. execute picks a driver from the TYPE attribute and runs BasicSelfTest. It uses the
 * owner's NOTIFYNUM as the profile, along with this record's USERNAME, PASSWORD and LANGCODE. It
 * then writes the result to RESULTS.
 */
package com.vallezo.maximo.notify.selftest

import psdi.mbo.MboSet
import psdi.mbo.NonPersistentMbo
import psdi.util.MXApplicationException
import psdi.util.MXException
import java.rmi.RemoteException

class SelfTestMbo(ms: MboSet?) : NonPersistentMbo(ms) {

    @Throws(MXException::class, RemoteException::class)
    fun execute() {
        val profile = owner.getString("NOTIFYNUM")

        // Unmatched types fall to else, which yields null so the elvis below throws with the TYPE
        // value as the message parameter.
        val driver = when(getString("TYPE")) {
            "MEAWEB" -> MeaWebSelfTestDriver(getString("URL"),
                    getBoolean("USEHTTPAUTH"), getBoolean("USEMAXAUTH"))
            "OSLC" -> OslcSelfTestDriver(getString("URL"),
                    getBoolean("USEHTTPAUTH"), getBoolean("USEMAXAUTH"))
            "DIRECT" -> DirectSelfTestDriver()
            else -> null
        } ?: throw MXApplicationException("informer", "selftest.unknowntype",
                arrayOf(getString("TYPE")))

        val test = BasicSelfTest(driver)
        val results = test.execute(
               profile, getString("USERNAME"),
               getString("PASSWORD"), getString("LANGCODE"))
        // Reached only if the test returns, so any exception from the driver leaves RESULTS
        // unchanged.
        setValue("RESULTS", results)
    }
}
