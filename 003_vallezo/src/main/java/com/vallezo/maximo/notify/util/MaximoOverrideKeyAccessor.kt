/*
 * Returns the informer.license.override property value, or null when it is absent or blank.
 */
package com.vallezo.maximo.notify.util

class MaximoOverrideKeyAccessor : OverrideKeyAccessor {
    override fun getOverrideKey(): String? {
        val rc = PropUtil.getProp("informer.license.override")?.propValue
        return if (rc.isNullOrBlank()) null else rc
    }
}
