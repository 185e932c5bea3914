package com.vallezo.maximo.notify.util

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

    /**
     * baseFlags cover the whole mutation. Each attribute also carries its own flags, which default
     * to 0.
     */
    class Builder(val baseFlags: Long) {
        val attrMutations = mutableListOf<AttrMutation>()

        fun setValue(attrName: String, value: Any?, flags: Long = 0) {
            setValues(attrName to value, flags = flags)
        }

        fun setValues(vararg mutations: Pair<String, Any?>, flags: Long = 0) {
            // All pairs in one call share the same flags. Use separate calls for attributes that
            // need different flags.
            attrMutations += mutations.map { AttrMutation(it.first, it.second, flags) }
        }

        fun build(): MboMutation {
            return MboMutation(baseFlags = baseFlags, attrMutations = attrMutations)
        }
    }
}
