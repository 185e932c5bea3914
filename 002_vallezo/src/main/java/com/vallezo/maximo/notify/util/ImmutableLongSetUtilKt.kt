@file:JvmName("ImmutableLongSetUtilKt")

package com.vallezo.maximo.notify.util

/** Immutable set union operation.
 * @return new immutable set holding the elements of both sets.
*/
infix operator fun ImmutableLongSet.plus(otherSet: ImmutableLongSet): ImmutableLongSet {
    // Allows writing a + b or a plus b; the result is whatever union returns.
    return this.union(otherSet)
}
