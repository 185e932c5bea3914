package com.vallezo.maximo.notify.util

import psdi.mbo.MboRemote

/**
 * Builds a mutation without applying it, so one mutation can be reused or passed to mutate later.
 */
inline fun mboMutation(baseFlags: Long = 0L, block: MboMutation.Builder.() -> Unit ): MboMutation = MboMutation.Builder(baseFlags).apply { block() }.build()


fun IMboMutator.mutate(mbo: MboRemote,baseFlags: Long = 0L, block: MboMutation.Builder.() -> Unit ) =
    this.mutate(mbo, MboMutation.Builder(baseFlags).apply { block() }.build() )


/**
 *  Use to set and save an object
 *
 */
fun MboRemote.mutate(baseFlags: Long = 0L, mutator: IMboMutator = DefaultMutator, block: MboMutation.Builder.() -> Unit ): MboRemote {
    // Returns the receiver so the call can be chained after saving.
    mutator.mutate(this, MboMutation.Builder(baseFlags).apply { block() }.build() )
    return this
}


/**
 * Overload for a mutation built ahead of time, for example with mboMutation.
 */
fun MboRemote.mutate(mutation: MboMutation, mutator: IMboMutator = DefaultMutator ): MboRemote {
    mutator.mutate(this, mutation )
    return this
}
