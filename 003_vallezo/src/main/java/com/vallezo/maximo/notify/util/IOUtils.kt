/*
 * Runs a block on a newly created temporary file and deletes that file afterwards, even when the
 * block throws.
 */
package com.vallezo.maximo.notify.util

import java.io.File

inline fun <R> withTempFile(prefix: String = "tmp", suffix: String? = null, directory: File? = null,
							block: (File) -> R) {
	val tempFile = File.createTempFile(prefix, suffix, directory)

	try {
		block.invoke(tempFile)
	} finally {
		tempFile.delete()
	}
}
