/*
 * Describes a set of attribute changes to one MBO as data. A Builder gathers name, value and flag
 * triples in call order. build packages them with base flags into an MboMutation, and the mutate
 * extensions hand that to an IMboMutator, which defaults to DefaultMutator.
 */
package com.vallezo.maximo.notify.util

import psdi.mbo.MboRemote

/**
 * Used for combine MBO mutation operations under normal application transactions, through
 * use of flags that can be set on mutation operations
 */
data class MboMutation(
    val baseFlags: Long,
    val attrMutations: List<AttrMutation>
) {
    data class AttrMutation(
        val attrName: String,
        val value: Any?,
        val flags: Long
    )

    class Builder(val baseFlags: Long) {
        val attrMutations = mutableListOf<AttrMutation>()

        fun setValue(attrName: String, value: Any?, flags: Long = 0) {
            setValues(attrName to value, flags = flags)
        }

        /**
         * The flags given to one call apply to every pair in that call; repeated names are kept as
         * separate entries, in order.
         */
        fun setValues(vararg mutations: Pair<String, Any?>, flags: Long = 0) {
            attrMutations += mutations.map { AttrMutation(it.first, it.second, flags) }
        }

        fun build(): MboMutation {
            return MboMutation(baseFlags = baseFlags, attrMutations = attrMutations)
        }
    }
}

/**
 * Runs the block on a fresh Builder and then builds the result.
 */
inline fun mboMutation(baseFlags: Long = 0L, block: MboMutation.Builder.() -> Unit ): MboMutation = MboMutation.Builder(baseFlags).apply { block() }.build()


fun IMboMutator.mutate(mbo: MboRemote,baseFlags: Long = 0L, block: MboMutation.Builder.() -> Unit ) =
    this.mutate(mbo, MboMutation.Builder(baseFlags).apply { block() }.build() )


/**
 *  Use to set and save an object
 *
 */
fun MboRemote.mutate(baseFlags: Long = 0L, mutator: IMboMutator = DefaultMutator, block: MboMutation.Builder.() -> Unit ): MboRemote {
    mutator.mutate(this, MboMutation.Builder(baseFlags).apply { block() }.build() )
    // Returning the receiver lets callers chain further calls on the same MBO.
    return this
}


fun MboRemote.mutate(mutation: MboMutation, mutator: IMboMutator = DefaultMutator ): MboRemote {
    mutator.mutate(this, mutation )
    return this
}
