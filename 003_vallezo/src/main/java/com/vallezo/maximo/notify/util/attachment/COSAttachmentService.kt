/*
 * Stores and reads attachments through a COSAttachmentStorage. The fragment's FILENAME gives the
 * object name and the content type, and its DATA gives the bytes. Uploads come either straight
 * from fragment bytes or from a local file that is deleted afterwards. A failed delete is only
 * logged, never thrown. Reads fetch the whole stored object and return a Base64 slice chosen by
 * offset and length.
 */
package com.vallezo.maximo.notify.util.attachment

import com.ibm.tivoli.maximo.oslc.FileExtensionCache
import com.ibm.tivoli.maximo.oslc.provider.COSAttachmentStorage
import com.vallezo.maximo.notify.FileFragment
import com.vallezo.maximo.notify.util.NotifyConstants
import com.vallezo.maximo.notify.util.codec.Base64
import com.vallezo.maximo.notify.xml.AttachedDocumentFragment

import java.io.ByteArrayInputStream
import java.io.File

import psdi.mbo.MboRemote

class COSAttachmentService : IAttachmentService {
    private val cosAttachmentStorage = COSAttachmentStorage()
    private val logger = NotifyConstants.INFORMER_LOGGER

    override fun getPreparedDestinationPath(fileFragment: FileFragment): String {
        return cosAttachmentStorage.getAttachmentQualifiedName(null, fileFragment.getString("FILENAME"))
    }

    override fun writeFile(destinationFilePath: String, fileFragment: FileFragment) {
        cosAttachmentStorage.createAttachment(destinationFilePath, fileFragment.getBytes("DATA"), getContentType(fileFragment))
    }

    /**
     * The content type is looked up from the FILENAME extension.
     */
    private fun getContentType(fileFragment: FileFragment): String {
        val feCache = FileExtensionCache.getInstance()
        return feCache.forFileName(fileFragment.getString("FILENAME"))
    }

    override fun moveFileToDestinationFilePath(currentFilePath: String, fileFragment: FileFragment): String {
        val destinationFilePath = getPreparedDestinationPath(fileFragment)
        val file = File(currentFilePath)
        // The destination comes from the fragment, not from the local path, and the whole file is
        // read into memory first.
        cosAttachmentStorage.createAttachment(destinationFilePath, file.readBytes(), getContentType(fileFragment))
        // The local copy is no longer needed once it has been uploaded
        runCatching {
            // check turns a false delete result into an exception, so both that and a
            // SecurityException reach onFailure.
            check(file.delete())
        }.onFailure { t ->
            if (logger.isErrorEnabled) {
                val msg = runCatching { "Failed to delete file $currentFilePath" }.getOrDefault("(Unable to form error msg)")
                // Only a SecurityException is attached as the cause; a false delete result logs
                // the message alone.
                val cause = if (t is SecurityException) t else null
                if (cause != null)
                    logger.error(msg, cause)
                else
                    logger.error(msg)
            }
        }
        return destinationFilePath
    }

    override fun getAttachedDocument(docInfo: MboRemote, offset: Long, length: Int): AttachedDocumentFragment {
        val attachmentBytes = cosAttachmentStorage.getAttachment(docInfo.getString("URLNAME"))
        return ByteArrayInputStream(attachmentBytes).use { attachmentStream ->
            attachmentStream.skip(offset)
            val result = ByteArray(length)
            attachmentStream.run {
                 // A single read serves the slice. If the offset is past the end, read returns -1,
                 // giving an empty array. For example, a 10-byte object with offset 6 and length 8
                 // reads 4 bytes, trimmed by copyOf(4).
                 when (val res = read(result)) {
                    in Int.MIN_VALUE..< 0 -> ByteArray(0)
                    in Int.MIN_VALUE..< length -> result.copyOf(res)
                    else -> result
                }
            }.let {
                // Total size is the whole object, while the fragment length is the bytes actually
                // returned.
                AttachedDocumentFragment(
                    docInfo.uniqueIDValue,
                    attachmentBytes.size.toLong(),
                    offset,
                    it.size.toLong(),
                    Base64.encodeBase64String(it)
                )
            }
        }
    }
}
