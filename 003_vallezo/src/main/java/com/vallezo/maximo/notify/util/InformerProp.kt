/*
 * Wraps one named configuration value and reads it as a trimmed string, a Boolean, an Int, a Long
 * or a comma-separated list. Every typed reader goes through asString, so surrounding whitespace
 * is dropped and a blank value counts as absent. The no-argument readers return null for an absent
 * or unreadable value, while the overloads taking a default return that default, and unreadable
 * non-blank text is logged as a warning.
 */
package com.vallezo.maximo.notify.util

import psdi.util.logging.MXLogger

data class InformerProp(val propName: String, val propValue: String) {
    /**
     * Declared in the body rather than the constructor, so it takes no part in the generated
     * equals, hashCode, toString or copy.
     */
    val logger: MXLogger = NotifyConstants.INFORMER_LOGGER
    fun asBoolean(): Boolean? {
        val default: Boolean? = null
        return try {
            // Matching is case-insensitive on the trimmed value, so " YES " gives true; a blank
            // value returns the default without any warning.
            when (asString()?.lowercase()) {
                null, "" -> default
                "1", "y", "yes", "true" -> true
                "0", "n", "no", "false" -> false
                else -> {
                    // Any other text, such as "maybe", is logged and yields the default.
                    logger.warn("Unable to interpret property $propName's " +
                            "value of '$propValue' as a Boolean value. " +
                            "Using default/fallback value of $default.")
                    default
                }
            }
        }catch (t: Throwable) {
            logger.warn("Unable to interpret property $propName's " +
                    "value of '$propValue' as a Boolean value. " +
                    "Using default/fallback value of $default.")
            default
        }
    }
    fun asBoolean(default: Boolean): Boolean {
        return try {
            when (asString()?.lowercase()) {
                null, "" -> default
                "1", "y", "yes", "true" -> true
                "0", "n", "no", "false" -> false
                else -> {
                    logger.warn("Unable to interpret property $propName's " +
                            "value of '$propValue' as a Boolean value. " +
                            "Using default/fallback value of $default.")
                    default
                }
            }
        }catch (t: Throwable) {
            logger.warn("Unable to interpret property $propName's " +
                    "value of '$propValue' as a Boolean value. " +
                    "Using default/fallback value of $default.")
            default
        }
    }
    fun asInt(): Int? {
        val default: Int? = null
        return try{
            // A blank value gives null with no warning; text that toInt rejects, such as "12a" or
            // a number beyond Int range, throws and lands in the catch.
            asString()?.toInt();
        }catch (t: Throwable){
            logger.warn("Unable to interpret property $propName's " +
                    "value of '$propValue' as an Int value. " +
                    "Using default/fallback value of $default.")
            default;
        }

    }
    fun asInt(default: Int): Int {
        return try{
            // The elvis covers the blank case silently, so only non-numeric or out-of-range text
            // reaches the warning; " 42 " parses as 42 after trimming.
            asString()?.toInt() ?: default;
        }catch (t: Throwable){
            logger.warn("Unable to interpret property $propName's " +
                    "value of '$propValue' as an Int value. " +
                    "Using default/fallback value of $default.")
            default;
        }

    }
    fun asLong(): Long? {
        val default: Long? = null
        return try{
            asString()?.toLong();
        }catch (t: Throwable){
            logger.warn("Unable to interpret property $propName's " +
                    "value of '$propValue' as a Long value. " +
                    "Using default/fallback value of $default.")
            default;

        }
    }
    fun asLong(default: Long): Long {
        return try{
            asString()?.toLong() ?: default;
        }catch (t: Throwable){
            logger.warn("Unable to interpret property $propName's " +
                    "value of '$propValue' as an Long value. " +
                    "Using default/fallback value of $default.")
            default;

        }
    }
    fun asString(): String? {
        val default: String? = null
        // Whitespace-only values become null, which is how every typed reader recognises an absent
        // value.
        return propValue.trim().ifEmpty { default }
    }
    fun asString(default: String): String {
        return propValue.trim().ifEmpty { default }
    }
    fun asList(): List<InformerProp> {
        // Each non-blank piece keeps the property name, and its own asString trims it later: "a,
        // ,b " gives two items reading "a" and "b", and a blank value gives an empty list.
        return this.asString()?.split(",")?.asSequence()?.filter{it.isNotBlank()}?.map{ InformerProp(this.propName, it)}?.toList() ?: listOf()
    }
}
