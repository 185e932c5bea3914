/*
 * Lists loaded utility classes that implement InformerLiveUtil and runs a chosen one on demand.
 * init scans the live classes, keeps those assignable to InformerLiveUtil and sorts them by class
 * name. It instantiates each to read its default parameters and description, then appends one row
 * per class. runUtil reads NAME and PARAMS from the current row and instantiates that class by
 * name. It invokes the instance with the logger and user info and writes the returned text, or a
 * formatted error report, into RESULT.
 */
package com.vallezo.maximo.notify.virtual

import com.vallezo.maximo.notify.classloader.InformerClassesService
import com.vallezo.maximo.notify.classloader.liveClasses
import com.vallezo.maximo.notify.err.InformerEvalException
import com.vallezo.maximo.notify.util.InformerClassUtils
import com.vallezo.maximo.notify.util.InformerLiveUtil
import com.vallezo.maximo.notify.util.NotifyConstants
import psdi.mbo.Mbo
import psdi.mbo.MboConstants
import psdi.mbo.MboServerInterface
import psdi.mbo.MboSet
import psdi.mbo.NonPersistentMbo
import psdi.mbo.NonPersistentMboSet
import psdi.util.MXException
import java.io.PrintWriter
import java.io.StringWriter
import java.rmi.RemoteException

internal class LiveUtilSet
/**
 * This constructor should be used to create an empty set
 *
 * @param ms The MboServerInterface instance to be associated with this
 * set
 */
constructor(ms: MboServerInterface) : NonPersistentMboSet(ms) {
    @Throws(MXException::class, RemoteException::class)
    override fun getMboInstance(set: MboSet): Mbo {
        return NonPersistentMbo(set)
    }

    @Throws(MXException::class, RemoteException::class)
    override fun init() {
        super.init()
        try {
            val informerClassesService: InformerClassesService = InformerClassUtils.getInformerClassesServiceOrFail()
            informerClassesService.liveClasses()
                .filter { c: Class<*> ->
                    InformerLiveUtil::class.java.isAssignableFrom(c)
                }
                .sortedBy { it.name }
                .forEach { runnableClass: Class<*> ->
                    val version = InformerClassUtils.getClassVersionStr(runnableClass)
                    // This instance only supplies metadata. A class that cannot be created this
                    // way aborts the whole listing through the Throwable catch below.
                    val dummyInstance: InformerLiveUtil =
                        runnableClass.newInstance() as InformerLiveUtil
                    val mbo = addAtEnd()
                    mbo.setValue("NAME", runnableClass.name)
                    // A class with no readable version is listed with an empty VERSION rather than
                    // null.
                    mbo.setValue("VERSION", version ?: "")
                    mbo.setValue("PARAMS", dummyInstance.getDefaultParams())
                    mbo.setValue("DESCRIPTION", dummyInstance.getDescription())
                }
        } catch (e: MXException) {
            // MXException and RemoteException are rethrown unchanged. Reflection failures, failed
            // casts and other errors are wrapped in InformerEvalException.
            throw e
        } catch (e: RemoteException) {
            throw e
        } catch (e: Throwable) {
            throw InformerEvalException("LiveUtilSet", "Failed to identify Classes", e)
        }
    }

    @Throws(MXException::class, RemoteException::class)
    fun runUtil() {

        val logger = NotifyConstants.INFORMER_LOGGER

        // mbo is the set's current row, so runUtil acts on whichever row is selected.
        val inputMbo = mbo

        val className = inputMbo.getString("NAME")
        val paramStr = inputMbo.getString("PARAMS")

        val output = try {

            // A blank class name yields an explanatory message instead of an exception.
            if (className.isNullOrBlank()) {
                "Nothing to run; No Class specified"
            } else {

                if (logger.isDebugEnabled) {
                    logger.debug("Executing $className(\"$paramStr\")")
                }
                // A fresh instance is created for each run rather than reusing the one built
                // during init.
                val task: InformerLiveUtil = InformerClassUtils.noArgInstantiate(className)
                val s = task.invoke(logger, userInfo, paramStr)
                if (logger.isDebugEnabled) {
                    logger.debug("Executed $className(\"$paramStr\"), result: ${s}")
                }
                s
            }
        } catch (e: Throwable) {
            if (logger.isInfoEnabled) {
                logger.info("Execution of $className(\"$paramStr\") failed", e)
            }
            // The report is a header line, a separator line, the exception message (a null message
            // is written as "null") and then the stack trace.
            val sw = StringWriter()
            val pw = PrintWriter(sw)
            sw.appendLine("ERROR: Execution of $className(\"$paramStr\") failed")
                .appendLine("==========")
                .appendLine(e.message)
            // The stack trace goes through pw into the same StringWriter, after the header lines.
            e.printStackTrace(pw)
            sw.toString()

        }

        // NOACCESSCHECK: no access check
        inputMbo.setValue("RESULT", output, MboConstants.NOACCESSCHECK)

    }
}
