/*
 * Backs push registration dialogs: importcert reads a multipart upload and stores the file
 * Base64-encoded in SERVERTOKEN before closing the dialog. regidentification builds an
 * Identification from TYPE, SERVERTOKEN, PASSWORD and APPNAME and registers it with the record's
 * push provider.
 */
package com.vallezo.maximo.webclient.beans.notify

import com.vallezo.maximo.notify.PushReg
import com.vallezo.maximo.notify.push.PushRegistry
import com.vallezo.push.Identification
import java.rmi.RemoteException
import kotlin.text.Charsets
import org.apache.commons.codec.binary.Base64
import psdi.util.MXException
import psdi.webclient.system.beans.DataBean
import psdi.webclient.system.controller.MPFormData
import psdi.webclient.system.controller.UploadFile
import psdi.webclient.system.controller.WebClientEvent
import psdi.webclient.system.runtime.WebClientRuntime

class ManagePushDataBean : DataBean() {

    @Throws(MXException::class, RemoteException::class)
    fun importcert(): Int {
        val wcs = creator.webClientSession
        val wce = wcs.currentEvent
        val request = wcs.request

        if (MPFormData.isRequestMultipart(request)) {
            try {
                val uploadfileControl = wce.getSourceControlInstance()
                // The upload size limit is read from the triggering control's maxfilesize property
                // and parsed as an integer.
                val data = MPFormData(request, Integer.parseInt(uploadfileControl.getProperty("maxfilesize")))
                // A blank full file name means no file was chosen, so this returns 0 and leaves
                // the dialog open.
                if (data.fullFileName.isBlank()) {
                    wcs.showMessageBox(wce, "jspmessages", "nouploadfile", null)
                    return 0
                }
                val file = UploadFile(data.fileName, data.fullFileName, data.fileContentType, data.fileOutputStream)
                mbo.setValue("SERVERTOKEN", Base64.encodeBase64(file.fileOutputStream.toByteArray()).toString(Charsets.UTF_8))
            } catch (mxe: MXException) {
                wcs.addWarning(mxe)
            }
        }
        fireStructureChangedEvent()
        return WebClientRuntime.sendEvent(WebClientEvent("dialogcancel", app.currentPageId, null, clientSession))
    }

    @Throws(RemoteException::class, MXException::class)
    fun regidentification(): Int {
        val reg = mbo as PushReg
        PushRegistry.getPushProvider(reg)
        var identification: Identification? = null

        val type = mbo.getString("TYPE")
        // TYPE is matched ignoring case: IOS needs both SERVERTOKEN and PASSWORD non-null, ANDROID
        // uses SERVERTOKEN with an empty password, and any other TYPE leaves identification null
        // so nothing is registered.
        when {
            type.equals("IOS", true) -> mbo.getString("SERVERTOKEN")?.let { certificate ->
                mbo.getString("PASSWORD")?.let { password ->
                    identification = Identification(mbo.getString("APPNAME"), certificate, password)
                }
            }
            type.equals("ANDROID", true) -> mbo.getString("SERVERTOKEN")?.let { serviceAccount ->
                identification = Identification(mbo.getString("APPNAME"), serviceAccount, "")
            }
        }
        identification?.also { reg.getPushProvider().registerIdentifications(it) }

        return 1
    }
}
