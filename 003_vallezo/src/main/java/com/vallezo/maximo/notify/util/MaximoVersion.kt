/*
 * Holds the four-part version of the running Maximo system, read through reflection on the static
 * String fields of psdi.util.Version and parsed to integers. The private constructor means the
 * shared systemVersion, built when the companion is first used, is the only instance. compareTo
 * orders versions field by field, and the equality, range and hash methods all rest on those same
 * four fields.
 */
package com.vallezo.maximo.notify.util

import psdi.util.Version
import psdi.util.logging.MXLogger

/**
 * Mainly an internal class containing version information for the system it's running on.
 */
class MaximoVersion private constructor() : Comparable<MaximoVersion> {
    /**
     * Semantic "x.0.0.0"
     */
    @JvmField
    val majorVersion = try {
        (Version::class.java.getField("majorVersion").get(null) as String)
            .toInt()
    } catch (t: Throwable) {
        // Any failure is caught and replaced by a presumed default, such as a missing field, a
        // value that is not a String, or text that is not a number.
        logger.error("Failed to determine Maximo Major version, presuming Maximo 7")
        7
    }

    /**
     * Semantic "0.x.0.0"
     */
    @JvmField
    val minorVersion = try {
        (Version::class.java.getField("minorVersion").get(null) as String)
            .toInt()
    } catch (t: Throwable) {
        logger.error("Failed to determine Maximo Minor version, presuming Maximo 7.6")
        6
    }

    /**
     * Semantic "0.0.x.0"
     */
    @JvmField
    val modLevel = try {
        (Version::class.java.getField("modLevel").get(null) as String)
            .toInt()
    } catch (t: Throwable) {
        logger.error("Failed to determine Maximo Mod version")
        0
    }

    /**
     * Semantic "0.0.0.x"
     */
    @JvmField
    val patch = try {
        (Version::class.java.getField("patch").get(null) as String)
            .toInt()
    } catch (t: Throwable) {
        logger.error("Failed to determine Maximo Mod version")
        0
    }

    override fun equals(other: Any?): Boolean {
        return other is MaximoVersion &&
                this.equalTo(other)
    }

    override fun compareTo(other: MaximoVersion): Int {
        var result = this.majorVersion compareTo other.majorVersion
        if (result == 0) {
            result = this.minorVersion compareTo other.minorVersion
        }
        if (result == 0) {
            result = this.modLevel compareTo other.modLevel
        }
        if (result == 0) {
            result = this.patch compareTo other.patch
        }
        return result
    }

    fun equalTo(other: MaximoVersion): Boolean {
        return this.compareTo(other) == 0
    }

    fun greaterThan(other: MaximoVersion): Boolean {
        return this.compareTo(other) > 0;
    }

    fun lessThan(other: MaximoVersion): Boolean {
        return this.compareTo(other) < 0;
    }

    fun betweenInclusive(lowerBound: MaximoVersion, upperBound: MaximoVersion) : Boolean {
        return this.compareTo(lowerBound) >= 0 && this.compareTo(upperBound) <= 0
    }

    fun betweenExclusive(lowerBound: MaximoVersion, upperBound: MaximoVersion) : Boolean {
        return this.compareTo(lowerBound) > 0 && this.compareTo(upperBound) < 0
    }

    /**
     * Tests whether the exceptional behavior of [CronTrigger] is working. It is not on 7.5.0.x and 7.6.0.x
     * below patch 5.
     */
    fun handlesCronExceptions() : Boolean {
        if (majorVersion === 7 && minorVersion === 5 && modLevel === 0 && patch < 5) return false
        return if (majorVersion === 7 && minorVersion === 6 && modLevel === 0 && patch < 5) false else true;
    }

    /**
     * Combines the same four fields that compareTo uses, so versions that compare equal share a
     * hash code.
     */
    override fun hashCode(): Int {
        var result = majorVersion
        result = 31 * result + minorVersion
        result = 31 * result + modLevel
        result = 31 * result + patch
        return result
    }

    companion object {
        /**
         * Declared before systemVersion because companion initializers run in order, and the
         * version's fallback branches log through this logger.
         */
        private val logger: MXLogger = NotifyConstants.INFORMER_LOGGER
        val systemVersion = MaximoVersion()
    }
}
