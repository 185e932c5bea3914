/*
 * StringBuilder extensions: `+=` appends a string or char, and `newLine` appends a newline, then
 * the optional margin, then `indentLevel` copies of `eachIndent`.
 */
package com.vallezo.maximo.notify.util

inline operator fun StringBuilder.plusAssign(text: String) {
    this.append(text)
}

inline operator fun StringBuilder.plusAssign(text: Char) {
    this.append(text)
}

inline fun StringBuilder.newLine(
        margin: String? = null,
        indentLevel: Int? = null,
        eachIndent: String = "\t"): StringBuilder =
    this.apply {
        append('\n')
        if (margin != null) {
            append(margin)
        }
        // A null or non-positive `indentLevel` adds no indentation; level 2 with the default
        // appends two tabs.
        if (indentLevel != null) for (i in (0 until indentLevel)) {
            append(eachIndent)
        }
    }
