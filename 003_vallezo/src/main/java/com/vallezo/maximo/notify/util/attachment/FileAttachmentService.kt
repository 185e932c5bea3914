/*
 * Stores incoming file fragments on the local file system and serves stored attachments back in
 * byte ranges. getPreparedDestinationPath looks up the fragment's DOCTYPE record, auto-creating it
 * under the mxe.doclink.doctypes.defpath root when allowed, then resolves that doctype's folder,
 * creates it and picks a file name that does not clash. writeFile writes the fragment's DATA bytes
 * to a given path, while moveFileToDestinationFilePath renames an existing file to a freshly
 * prepared path. isInside keeps both new doctype folders and file names from resolving outside
 * their parent directory, and getAttachedDocument returns part of a stored file Base64-encoded.
 */
package com.vallezo.maximo.notify.util.attachment

import com.vallezo.maximo.notify.FileFragment
import com.vallezo.maximo.notify.err.InformerException
import com.vallezo.maximo.notify.util.AttachedDocumentProvider
import com.vallezo.maximo.notify.util.InformerProp
import com.vallezo.maximo.notify.util.NotifyConstants
import com.vallezo.maximo.notify.util.NotifyFault
import com.vallezo.maximo.notify.util.PropUtil
import com.vallezo.maximo.notify.util.codec.Base64
import com.vallezo.maximo.notify.xml.AttachedDocumentFragment
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import psdi.mbo.MboRemote
import psdi.mbo.MboSetRemote
import psdi.mbo.SqlFormat
import psdi.util.logging.MXLogger

class FileAttachmentService : IAttachmentService {
    private val logger: MXLogger = NotifyConstants.INFORMER_LOGGER

    /**
     * Ensure the directory exists for the specified file fragment and return the appropriate file path to store the file.
     */
    override fun getPreparedDestinationPath(fileFragment: FileFragment): String {
        val prop: InformerProp? = PropUtil.getProp("mxe.doclink.doctypes.defpath")
        // A missing property gives an empty default root, which later path checks and joins then
        // work against.
        val defPath: String = prop?.asString() ?: ""

        val sqlFormat = SqlFormat("doctype = :1")
        // The DOCTYPE value is bound as a parameter rather than pasted into the where clause.
        sqlFormat.setObject(1, "DOCTYPES", "DOCTYPE", fileFragment.getString("DOCTYPE"))
        val docTypeSet: MboSetRemote = fileFragment.getMboSet("\$doctypes", "DOCTYPES", sqlFormat.format())
        if (logger.isDebugEnabled) {
            logger.debug(runCatching { "Writing file from Informer, looking for doctype with where clause: ${docTypeSet.completeWhere}" }
                .getOrElse { "(Unable to form error msg)" })
        }

        // An empty set means the doctype is unknown, so it is created here before
        // determineFilePath reads the first record.
        if (docTypeSet.isEmpty) {
            handleEmptyDocType(docTypeSet, fileFragment, defPath)
        }

        val filePath = determineFilePath(docTypeSet, defPath)
        createDirectoryIfNotExists(filePath)
        return generateUniqueFilePath(filePath, fileFragment)
    }

    /**
     * Handles the case where the document type does not exist.
     */
    private fun handleEmptyDocType(docTypeSet: MboSetRemote, fileFragment: FileFragment, defPath: String) {
        if (logger.isDebugEnabled) {
            logger.debug(runCatching { "Doctype ${fileFragment.getString("DOCTYPE")} does not exist." }
                .getOrElse { "(Unable to form error msg)" })
        }
        val prop: InformerProp? = PropUtil.getProp("informer.doctype.autocreate")
        // Only an explicit false value blocks auto-creation; if the property is missing, creation
        // goes ahead.
        if (prop != null && !prop.asBoolean(false)) {
            throw InformerException("invalidDocType")
        }
        if (logger.isDebugEnabled) {
            logger.debug(runCatching { "Auto-creating document type for doctype ${fileFragment.getString("DOCTYPE")}" }
                .getOrElse { "(Unable to form error msg)" })
        }

        // Guarantees a trailing separator so the doctype is appended as a child folder, e.g.
        // "/docs" becomes "/docs/".
        val adjustedDefPath = if (!defPath.endsWith("/") && !defPath.endsWith("\\")) {
            defPath + File.separator
        } else {
            defPath
        }

        // Canonical resolution rejects doctype names such as "../other" that would place the new
        // folder outside the default root.
        if (!isInside(File(adjustedDefPath), File(adjustedDefPath + fileFragment.getString("DOCTYPE")))) {
            throw InformerException("invalidDocType")
        }

        val docType: MboRemote = docTypeSet.add()
        docType.setValue("DOCTYPE", fileFragment.getString("DOCTYPE"))
        docType.setValue("DEFAULTFILEPATH", adjustedDefPath + fileFragment.getString("DOCTYPE"))
        docTypeSet.save()
        // The set is reset after saving so that the later getMbo(0) reads the newly created
        // record.
        docTypeSet.reset()

        if (logger.isDebugEnabled) {
            logger.debug(runCatching { "Document type created with file path $adjustedDefPath" }
                .getOrElse { "(Unable to form error msg)" })
        }
    }

    /**
     * Determines the file path based on the document type settings.
     */
    private fun determineFilePath(docTypeSet: MboSetRemote, defPath: String): String {
        val docType: MboRemote = docTypeSet.getMbo(0)
        var filePath: String = docType.getString("DEFAULTFILEPATH")

        // A stored path is kept as is when it exists or already lies under the root; otherwise it
        // is joined onto the root, e.g. "/docs" and "attach" give "/docs/attach".
        if (!File(filePath).exists() && !filePath.startsWith(defPath)) {
            filePath = normalizeFilePaths(defPath, filePath)
        }

        // The trailing separator lets generateUniqueFilePath append FILENAME directly.
        if (!filePath.endsWith("/") && !filePath.endsWith("\\")) {
            filePath += File.separator
        }

        return filePath
    }

    /**
     * Normalizes file paths by handling leading and trailing slashes.
     */
    private fun normalizeFilePaths(basePath: String, subPath: String): String {
        return if (File.separator == "/") {
            when {
                // Avoids a doubled separator, e.g. "/docs/" and "/a" give "/docs/a".
                basePath.endsWith("/") && subPath.startsWith("/") -> basePath + subPath.substring(1)
                basePath.endsWith("/") || subPath.startsWith("/") -> basePath + subPath
                else -> "$basePath/$subPath"
            }
        } else {
            when {
                basePath.endsWith("\\") && subPath.startsWith("\\") -> basePath + subPath.substring(1)
                basePath.endsWith("\\") || subPath.startsWith("\\") -> basePath + subPath
                else -> "$basePath\\$subPath"
            }
        }
    }

    /**
     * Ensures directory exists.
     */
    private fun createDirectoryIfNotExists(filePath: String) {
        val fileDir = File(filePath)
        if (!fileDir.exists()) {
            if (logger.isDebugEnabled) {
                logger.debug(runCatching { "Creating directory: ${fileDir.path}" }
                    .getOrElse { "(Unable to form error msg)" })
            }
            fileDir.mkdirs()
        }
    }

    /**
     * Generates a unique file path by appending a timestamp if necessary.
     */
    private fun generateUniqueFilePath(filePath: String, fileFragment: FileFragment): String {
        val destinationFilePath = filePath + fileFragment.getString("FILENAME")
        var destFile = File(destinationFilePath)
        // Rejects FILENAME values such as "../x.txt" that resolve outside the doctype folder; the
        // message is passed both as an argument and as the IOException cause.
        if (!isInside(File(filePath), destFile)) {
            val message = "File name does not resolve inside $filePath"
            throw InformerException("fileFragmentIOError", arrayOf<String>(message), IOException(message))
        }
        if (destFile.exists()) {
            // For "report.pdf" this gives "report" and "pdf", so a clash becomes e.g.
            // "report_1700000000000.pdf"; a name without a dot keeps its full name and just gets
            // the suffix.
            val nameWithoutExtension = destFile.name.substringBeforeLast('.', "").ifEmpty { destFile.name }
            val extension = destFile.name.substringAfterLast('.', "")
            val timestamp = "_${System.currentTimeMillis()}"
            val finalName = if (extension.isNotEmpty()) "$nameWithoutExtension$timestamp.$extension" else nameWithoutExtension + timestamp
            destFile = File(destFile.parent, finalName)
        }
        // Creates any subfolders named inside FILENAME as well.
        destFile.parentFile.mkdirs()
        return destFile.path
    }

    /**
     * Writes the file fragment data to the specified destination file path.
     */
    override fun writeFile(destinationFilePath: String, fileFragment: FileFragment) {
        val file = File(destinationFilePath)
        // A missing parent directory is created first; failure surfaces as an IOException to the
        // caller.
        mkdirOrThrow(file.parentFile)
        // outputStream truncates any existing file, so earlier content at this path is replaced.
        file.outputStream().use {
            it.write(fileFragment.getBytes("DATA"))
            it.flush()
        }
    }

    override fun moveFileToDestinationFilePath(currentFilePath: String, fileFragment: FileFragment): String {
        val tablestorage = File(currentFilePath)
        val docStorage = File(getPreparedDestinationPath(fileFragment))
        try {
            mkdirOrThrow(docStorage.parentFile)
            // renameTo reports failure by returning false, so it is turned into an IOException;
            // the catch then wraps it and the directory errors in InformerException.
            if (!tablestorage.renameTo(docStorage)) {
                throw IOException("Failed to move file from $tablestorage to $docStorage")
            }
        } catch (e: IOException) {
            throw InformerException("fileFragmentIOError", arrayOf<String>("Failed to move file to $docStorage"), e)
        }
        return docStorage.path
    }


    /**
     * Returns true if the target resolves to a location below the base directory.
     */
    private fun isInside(base: File, target: File): Boolean {
        val basePath = base.canonicalPath
        // The trailing separator stops a sibling like "/docs2" from matching base "/docs".
        val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        return target.canonicalPath.startsWith(prefix)
    }

    @Throws(IOException::class)
    private fun mkdirOrThrow(directory: File?) {
        if (directory == null) {
            throw IOException("Cannot create a null directory")
        }
        // The exists check comes first because mkdirs returns false for a directory that is
        // already there.
        if (!directory.exists() && !directory.mkdirs()) {
            throw IOException("Failed to create directory: ${directory.path}")
        }
    }

    override fun getAttachedDocument(docInfo: MboRemote, offset: Long, length: Int): AttachedDocumentFragment {
        // A failure while reading URLNAME or building the File is logged and rethrown as a
        // FILE_NOT_FOUND NotifyFault.
        runCatching { File(docInfo.getString("URLNAME")) }
            .onFailure {
                if (logger.isErrorEnabled) {
                    logger.error(runCatching { "Failed to read file ${docInfo.getString("URLNAME")}." }
                        .getOrElse { "(Unable to form error msg)" }, it)
                }
                throw NotifyFault(AttachedDocumentProvider.ERROR_CODE.FILE_NOT_FOUND.toString()).apply {
                    setErrorCode(AttachedDocumentProvider.ERROR_CODE.FILE_NOT_FOUND.toString())
                }
            }
            .map { file ->
                if (!file.exists()) {
                    if (logger.isErrorEnabled) {
                        logger.error(runCatching { "File ${docInfo.getString("URLNAME")} does not exist." }
                            .getOrElse { "(Unable to form error msg)" })
                    }
                    throw NotifyFault(AttachedDocumentProvider.ERROR_CODE.FILE_NOT_FOUND.toString()).apply {
                        setErrorCode(AttachedDocumentProvider.ERROR_CODE.FILE_NOT_FOUND.toString())
                    }
                }

                // The return inside use leaves the whole method, closing the stream first;
                // getOrThrow only runs when an earlier step threw.
                FileInputStream(file).use { fis ->
                    fis.skip(offset)
                    val buffer = ByteArray(length)
                    // A single read fills at most length bytes, starting at the offset reached by
                    // the skip.
                    val bytesRead = fis.read(buffer)
                    // End of file yields an empty chunk and a short read is trimmed, e.g. length
                    // 4096 with 1000 bytes read gives a 1000-byte chunk and size 1000.
                    val trimmedBuffer = when {
                        bytesRead < 0 -> ByteArray(0)
                        bytesRead < length -> buffer.copyOf(bytesRead)
                        else -> buffer
                    }
                    return AttachedDocumentFragment(
                        docInfo.uniqueIDValue,
                        file.length(),
                        offset,
                        trimmedBuffer.size.toLong(),
                        Base64.encodeBase64String(trimmedBuffer)
                    )
                }
            }
            .getOrThrow()
    }
}
