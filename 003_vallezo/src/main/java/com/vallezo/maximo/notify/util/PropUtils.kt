/*
 * Gives Java callers typed reads of system properties that fall back to a default, each delegating
 * to PropUtil.getProp and converting the wrapped value. Every call reads the Maximo property cache
 * again, since nothing is stored here. When the property is absent, getProp yields null and the
 * caller's default is returned.
 */
package com.vallezo.maximo.notify.util

import kotlin.ReplaceWith
import kotlin.jvm.JvmStatic

/**
 * Utility class to work with system properties.
 * Uses Maximo MaxPropCache under the hood.
 */
@Deprecated("This Java-compatible version was replaced by a cleaner Kotlin version")
class PropUtils {
    companion object {

        /**
         * JvmStatic lets Java call PropUtils.getBooleanMaxProp directly, without going through
         * Companion.
         */
        @JvmStatic
        @Deprecated("This Java-compatible version was replaced by a cleaner Kotlin version",
            ReplaceWith("PropUtil.getMaxProp(propName)?.asBoolean() ?: defaultVal", "com.vallezo.maximo.notify.util.PropUtil")
        )
        fun getBooleanMaxProp(propName: String, defaultVal: Boolean): Boolean {
            return PropUtil.getProp(propName)?.asBoolean() ?: defaultVal
        }

        @JvmStatic
        @Deprecated("This Java-compatible version was replaced by a cleaner Kotlin version",
            ReplaceWith("PropUtil.getMaxProp(propName)?.asInt() ?: defaultVal", "com.vallezo.maximo.notify.util.PropUtil")
        )
        fun getIntMaxProp(propName: String, defaultVal: Int): Int {
            return PropUtil.getProp(propName)?.asInt() ?: defaultVal
        }

        @JvmStatic
        @Deprecated("This Java-compatible version was replaced by a cleaner Kotlin version",
            ReplaceWith("PropUtil.getMaxProp(propName)?.asString() ?: defaultVal", "com.vallezo.maximo.notify.util.PropUtil")
        )
        /**
         * Unlike the other readers, the default is nullable, so a missing property with a null
         * default returns null.
         */
        fun getMaxProp(propName: String, defaultVal: String?): String? {
            return PropUtil.getProp(propName)?.asString() ?: defaultVal
        }

        @JvmStatic
        @Deprecated("This Java-compatible version was replaced by a cleaner Kotlin version",
            ReplaceWith("PropUtil.getMaxProp(propName)?.asLong() ?: defaultVal", "com.vallezo.maximo.notify.util.PropUtil")
        )
        fun getLongMaxProp(propName: String, defaultVal: Long): Long {
            // InformerProp.asLong does the conversion, and any null in the chain falls back to
            // defaultVal.
            return PropUtil.getProp(propName)?.asLong() ?: defaultVal
        }
    }

}
