/*
 * Passes an Mbo being added or deleted, or with any listed attribute modified; null never passes,
 * and an empty list passes only adds and deletes.
 */
package com.vallezo.maximo.notify.filter

import psdi.mbo.MboRemote

open class AttributeFilter(private val attributes: List<String>) : EventFilter {
    override fun filterEvent(mbo: MboRemote?): Boolean {
        mbo ?: return false

        if (mbo.toBeAdded() || mbo.toBeDeleted()) {
            return true
        }

        attributes.forEach { attribute ->
            if (mbo.isModified(attribute)) {
                return true
            }
        }

        return false
    }
}
