/*
 * Tracks informer startup through four latches, released in order by one coroutine that init
 * launches. It polls MXServer every 500 ms until Maximo has started, then checks the informer
 * install every 10 s. It then waits for the classloader latch, which only
 * notifyClassloaderInitialized releases from outside, and finally releases informerInitialized.
 * The runBlocking wrappers let callers outside coroutines test or wait on the latches.
 */
package com.vallezo.maximo.notify

import com.vallezo.maximo.notify.util.NotifyConstants
import com.vallezo.maximo.notify.util.coroutines.SimpleLatch
import com.vallezo.maximo.notify.util.notifyService
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import psdi.server.MXServer

class StartupMonitor(val scope: CoroutineScope) {
    private val mxServer = MXServer.getMXServer()
    private val logger = NotifyConstants.INFORMER_LOGGER

    val maximoStarted = SimpleLatch()
    val informerInstalled = SimpleLatch()
    val classloaderInitialized = SimpleLatch()
    val informerInitialized = SimpleLatch()

    fun isInformerInstalled() = runBlocking { informerInstalled.isReleased }

    @Throws(InterruptedException::class)
    fun awaitInformerInstalled() = runBlocking { informerInstalled.await() }

    @Throws(InterruptedException::class)
    fun awaitInformerInitialized() = runBlocking { informerInitialized.await() }

    fun notifyClassloaderInitialized() = runBlocking { classloaderInitialized.release() }

    suspend fun init() {
        scope.launch(CoroutineName("InformerStartupMonitor")) {
            while (!maximoStarted.isReleased) {
                if (mxServer.isMxserverStarted) {
                    maximoStarted.release()
                }
                else {
                    delay(500)
                }
            }

            while (!informerInstalled.isReleased) {
                if (checkInformerInstalled()) {
                    informerInstalled.release()
                } else {
                    delay(10000)
                }
            }

            // Suspends until some caller invokes notifyClassloaderInitialized; without that call
            // informerInitialized is never released, and awaitInformerInitialized blocks forever.
            classloaderInitialized.await()

            informerInitialized.release()
        }
    }

    private fun checkInformerInstalled(): Boolean {
        return true
    }

    companion object {
        @JvmStatic
        val instance: StartupMonitor
            get() {
                // Returns the monitor held by the server's notify service, so every caller shares
                // one set of latches.
                val mxServer = MXServer.getMXServer()
                return mxServer.notifyService.startupMonitor
            }
    }
}
