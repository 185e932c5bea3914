package com.vallezo.maximo.notify.queue

import com.vallezo.maximo.notify.util.InformerThreadGroup

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

import psdi.util.logging.MXLogger

// Constants for synchronization
private const val SHUTDOWN_WARNING = 300000L  // how long to wait for a thread before giving up, in milliseconds.

/**
 * An abstract base class for several "steps" of queue processing.  This class will orchestrate thread activity.
 */
abstract class AbstractQueueProcessor (
    protected val logger: MXLogger
) : QueueProcessor {

    /**
     * Keeps track of startup status.
     */
    protected var started: Boolean = false

    /**
     * A call after a successful startup does nothing; when performStartup returns false, started
     * stays false and a later call tries again.
     */
    override fun startup() {
        synchronized(this) {
            if (!started) {
                logger.info("Starting up queue processor ${this::class.java.getSimpleName()}.")
                if (performStartup()) {
                    started = true
                    logger.info("Started up queue processor ${this::class.java.getSimpleName()}.")
                } else {
                    logger.info("Failed to start queue processor ${this::class.java.getSimpleName()}.")
                }
            }
        }
    }

    /**
     * Startup activity specific to the child classes of AbstractQueueProcessor.
     * @return true if startup succeeded, false otherwise.
     */
    protected abstract fun performStartup() : Boolean

    override fun isStarted() : Boolean {
        synchronized(this) {
            return started
        }
    }

    override fun isShutdown() : Boolean {

        synchronized(this) {
            // A processor that was never started counts as shut down, whatever determineShutdown
            // reports.
            return !started || determineShutdown()
        }
    }
    /**
     * Determines if the processor has shut down.
     * @return true if the processor has shut down, false otherwise.
     */
    protected abstract fun determineShutdown(): Boolean


    override fun shutdown() {
        synchronized(this) {
            // isStarted takes the same monitor again; JVM monitors are reentrant, so this does not
            // deadlock.
            if (isStarted()) {
                logger.info("Shutting down queue processor ${this::class.java.getSimpleName()}.")
                performShutdown()
                started = false
                logger.info("Shut down queue processor ${this::class.java.getSimpleName()}.")
            }
        }
    }

    /**
     * Shutdown activity specific to the child classes of AbstractQueueProcessor.
     */
    protected abstract fun performShutdown()

    override fun process() {
        if (isStarted()) {
            performProcess()
        }
    }

    /**
     * Process specific to the child classes of AbstractQueueProcessor.
     */
    protected abstract fun performProcess()

    /**
     * Wait for the provided callback to return false.  This is used to determine if a thread has been either
     * started or stopped.
     * @param operation describes what is being waited for.
     * @param name the name of the thread.
     * @param isActive boolean condition which indicates if the thread has been active.
     */
    protected fun waitForThread(operation: String, name: String, isActive: () -> Boolean) {
        val startTime = System.currentTimeMillis()
        // Spins with yield; after SHUTDOWN_WARNING (300000 ms, five minutes) it only logs a
        // warning and returns, so the caller cannot tell a timeout from success.
        while (isActive()) {
            Thread.yield()

            val timeElapsed = System.currentTimeMillis() - startTime
            if (timeElapsed > SHUTDOWN_WARNING) {
                logger.warn("Unable to $operation $name of ${this::class.java.getSimpleName()} queue processor within $SHUTDOWN_WARNING milliseconds.")
                break
            }
        }
    }

    class InformerThreadFactory(
        private val threadPrefix: String
        ) : ThreadFactory
    {
        private val nextThreadNumber = AtomicInteger(0)

        // Threads are named prefix-0, prefix-1 and so on; as daemons they do not keep the JVM
        // alive.
        override fun newThread(runnable: Runnable): Thread {
            val thread = Thread(
                InformerThreadGroup.getInformerThreadGroup(),
                runnable,
                "$threadPrefix-${nextThreadNumber.getAndIncrement()}"
            )
            thread.isDaemon = true
            thread.priority = Thread.MIN_PRIORITY
            return thread
        }
    }
}
