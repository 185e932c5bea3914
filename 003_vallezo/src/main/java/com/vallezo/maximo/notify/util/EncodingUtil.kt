/*
 * Converts byte arrays to lowercase hexadecimal text, two characters per byte, looked up in the
 * shared digit table.
 */
package com.vallezo.maximo.notify.util

val hexDigits = charArrayOf('0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f')

fun ByteArray.toHex(): String {
	val out = CharArray(size * 2)
	var inIdx = 0
	var outIdx = 0

	while (inIdx < size) {
		val asInt = this[inIdx++].toInt()
		// The mask applies before the shift, so byte -1 (0xff) gives index 15, which is 'f'.
		out[outIdx++] = hexDigits[(0xf0 and asInt ushr 4)]
		out[outIdx++] = hexDigits[0x0f and asInt]
	}

	return String(out)
}
