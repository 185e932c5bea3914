package com.vallezo.maximo.notify.util

import java.lang.reflect.Method
import kotlin.io.use

import psdi.app.system.MaxPropValue
import psdi.mbo.MboRemote
import psdi.mbo.MboSetRemote
import psdi.server.MXServer
import psdi.server.MaxPropCache

/**
 * Utility class to work with system properties.
 * Uses Maximo [MaxPropCache] under the hood.
 */
object PropUtil {
    /**
     * Resolved on first use, so the logger is not fetched until something is logged.
     */
    private val logger by lazy { NotifyConstants.INFORMER_LOGGER }

    /**
     * Cached reflection lookup of the getProperty(String, boolean) accessor,
     * only attempted on Maximo 7.6+
     */
    private val mx76GetPropMethod: Method? by lazy {
        // If the version check throws, the lookup is abandoned and the cached result stays null;
        // the lazy never retries.
        val newApiConfirmed = try {
            // Only major version 7 with minor version 6 or higher qualifies; any other major
            // version yields null.
            MaximoVersion.systemVersion.majorVersion == 7 && MaximoVersion.systemVersion.minorVersion >= 6
        } catch (t: Throwable) {
            logger.warn("${PropUtil::class} failed to determine Maximo major/minor version")
            return@lazy null
        }

        if (newApiConfirmed) {
            try {
                // get getProperty(String, boolean) method
                MaxPropCache::class.java.getMethod("getProperty", String::class.java, Boolean::class.java)
            } catch (t: Throwable) {
                logger.warn("${PropUtil::class} failed to locate MX76 MaxPropCache accessor")
                null
            }
        } else {
            null
        }
    }

    /**
     * Get the system property value by name.
     * @param propName Name of the property
     * @return string prop value, wrapped in [InformerProp]
     */
    fun getProp(propName: String): InformerProp? {
        // A missing or differently typed MAXPROP cache entry makes this cast throw instead of
        // returning null.
        val maxPropCache = MXServer.getMXServer().getFromMaximoCache("MAXPROP") as MaxPropCache

        val systemProp = maxPropCache.getProperty(propName, false /*do not log*/)

        //Convert to informer prop
        return systemProp?.let {
            // An unknown property gives null, so callers supply their own default.
            InformerProp(propName = propName, propValue = it)
        }
    }

    /**
     * Updates the global value of the given system property and saves it.
     */
    fun setPropValue(propName: InformerProp, newValue: String) {
        val mbos = MboInterface.obtain()
        val whereClause = "propname = :1".sqlFormatArgs(propName)
        val propSet = mbos.getNewMboSet("MAXPROP", whereClause, false)

        val propSetWrapper = MboSetRemoteClosableWrapper(propSet)

        // use closes the wrapper when the block ends, including when save throws or no row is
        // found.
        propSetWrapper.use {
            // Nothing is written and no error is raised when the property, its MAXPROPGLOB set or
            // that set's first row is missing.
            val prop: MboRemote? = propSet.getMbo(0)
            if (prop != null) {
                val globalValues: MboSetRemote? = prop.getMboSet("MAXPROPGLOB")
                if (globalValues != null) {
                    val propValue: MboRemote? = globalValues.getMbo(0)
                    if (propValue != null) {
                        // The row must be a MaxPropValue for handleEncryption; any other type
                        // throws ClassCastException.
                        //update prop value
                        propValue.setValue("DISPPROPVALUE", newValue)
                        (propValue as MaxPropValue).handleEncryption()
                        //save property
                        propSet.save()
                    }
                }
            }
        }
    }
}
