/*
 * Empties the deque front-first, passing each removed element to the block, including any the
 * block adds.
 */
package com.vallezo.maximo.util

import java.util.Deque

fun <E> Deque<E>.pollEach(block: (E) -> Unit) {
    while (true) {
        val currentElement = this.pollFirst()?.also {
            block(it)
        }

        if (currentElement == null) {
            break
        }
    }
}
