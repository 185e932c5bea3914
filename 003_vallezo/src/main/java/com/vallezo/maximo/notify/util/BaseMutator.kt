/*
 * Applies a MboMutation to a Maximo record by setting each of its attribute mutations in turn.
 * Each call combines the mutation's base flags with that attribute's own flags. Subclasses can
 * override the per-attribute step.
 */
package com.vallezo.maximo.notify.util

import java.util.Date
import psdi.mbo.MboRemote

open class BaseMutator : IMboMutator {

    override fun mutate(mbo: MboRemote, mboMutation: MboMutation) {
        for (attrMutation in mboMutation.attrMutations) {
            mutateAttribute(mbo, mboMutation, attrMutation)
        }
    }

    protected open fun mutateAttribute(mbo: MboRemote, mboMutation: MboMutation,
                                       attrMutation: MboMutation.AttrMutation)  {

        // Bitwise or, so a flag set at either level applies; for example, base flags 2 and
        // attribute flags 1 give 3.
        val flags = (mboMutation.baseFlags or attrMutation.flags)
        val value = attrMutation.value
        // Null clears the attribute; other values go to the setValue overload for their runtime
        // type, and any unlisted type is set as its toString text.
        if (value == null) {
            mbo.setValueNull(attrMutation.attrName, flags)
        } else if (value is Boolean) {
            mbo.setValue(attrMutation.attrName, value, flags)
        } else if (value is ByteArray) {
            mbo.setValue(attrMutation.attrName, value, flags)
        } else if (value is Date) {
            mbo.setValue(attrMutation.attrName, value, flags)
        } else if (value is Double) {
            mbo.setValue(attrMutation.attrName, value, flags)
        } else if (value is Int) {
            mbo.setValue(attrMutation.attrName, value, flags)
        } else if (value is Long) {
            mbo.setValue(attrMutation.attrName, value, flags)
        } else if (value is Short) {
            mbo.setValue(attrMutation.attrName, value, flags)
        } else if (value is String) {
            mbo.setValue(attrMutation.attrName, value, flags)
        } else {
            mbo.setValue(attrMutation.attrName, value.toString(), flags)
        }
    }
}
