/*
 * Runs a class named by the ClassName cron parameter as an InformerLiveUtil. cronAction creates it
 * with no constructor arguments and calls it with the cron logger, the run-as user info and the
 * trimmed Args text. Any failure, including a class that is not an InformerLiveUtil, is logged
 * with the class name and arguments. The failure is rethrown only when the running Maximo version
 * handles cron exceptions.
 */
package com.vallezo.maximo.notify.classloader

import com.vallezo.maximo.notify.util.InformerClassUtils
import com.vallezo.maximo.notify.util.InformerLiveUtil
import com.vallezo.maximo.notify.util.MaximoVersion

import psdi.app.system.CrontaskParamInfo
import psdi.server.SimpleCronTask

class InformerLiveUtilCron : SimpleCronTask() {
    /**
     * Parameter definitions are built once per task instance and returned as-is by getParameters.
     */
    private val params: Array<CrontaskParamInfo> = arrayOf(
        CrontaskParamInfo().apply {
            name = PARAM_CLASS_NAME
            setDescription("informer", "utilClassName")
        },
        CrontaskParamInfo().apply {
            name = PARAM_ARGS
            setDescription("informer", "utilClassArgs")
        }
    )

    override fun getParameters(): Array<CrontaskParamInfo> = params

    override fun cronAction() {
        val logger = cronTaskLogger

        val className = getParamAsString(PARAM_CLASS_NAME)
        // A missing Args parameter becomes an empty string, and surrounding whitespace is removed,
        // so " a b " is passed as "a b".
        val args = getParamAsString(PARAM_ARGS)?.trim() ?: ""
        try {
            val util = InformerClassUtils.noArgInstantiate<InformerLiveUtil>(className)

            // A null result becomes an IllegalArgumentException, which the catch below logs like
            // any other failure.
            util ?: throw IllegalArgumentException("$className must be a ${InformerLiveUtil::class.java.name}")

            util(logger, runasUserInfo, args)
        } catch (t: Throwable) {
            logger.error("An error occurred while executing $className($args)", t)

            // Older Maximo versions do not cope with exceptions thrown from cron tasks
            if (MaximoVersion.systemVersion.handlesCronExceptions()) {
                // On other versions the error stays logged only and cronAction returns normally.
                throw t
            }
        }
    }

    companion object {
        const val PARAM_CLASS_NAME = "ClassName"
        const val PARAM_ARGS = "Args"
    }
}
