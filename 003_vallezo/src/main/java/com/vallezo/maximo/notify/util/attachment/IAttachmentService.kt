/*
 * Defines the operations for storing and reading document attachments and selects the
 * implementation: the companion's instance getter checks mxe.attachmentstorage on each access and
 * returns a new COSAttachmentService when it names the COS storage class, otherwise a new
 * FileAttachmentService.
 */
package com.vallezo.maximo.notify.util.attachment

import com.vallezo.maximo.notify.FileFragment
import com.vallezo.maximo.notify.util.PropUtil
import com.vallezo.maximo.notify.xml.AttachedDocumentFragment
import psdi.mbo.MboRemote

interface IAttachmentService {
    fun getPreparedDestinationPath(fileFragment: FileFragment): String

    fun writeFile(destinationFilePath: String, fileFragment: FileFragment)

    fun moveFileToDestinationFilePath(currentFilePath: String, fileFragment: FileFragment): String

    fun getAttachedDocument(docInfo: MboRemote, offset: Long, length: Int): AttachedDocumentFragment

    /**
     * Returns the file attachment service, based on the Maximo configuration.
     *
     * @return an implementation of [IAttachmentService]
     */
    companion object {
        @JvmStatic
        val instance: IAttachmentService
            get() = if ((PropUtil.getProp("mxe.attachmentstorage")?.asString()
                    ?: "") == "com.ibm.tivoli.maximo.oslc.provider.COSAttachmentStorage"
            ) {
                COSAttachmentService()
            } else FileAttachmentService()
    }
}
