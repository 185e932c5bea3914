/*
 * Stores an uploaded file's bytes in the CERTIFICATE field of the parent bean's current record.
 * uploadcert checks for a parent and its record, then parses the multipart request with the size
 * limit from the source control's maxfilesize property. It then copies the file content into the
 * record and refreshes the parent table.
 */
package com.vallezo.maximo.webclient.beans.notify;

import java.rmi.RemoteException;

import javax.servlet.http.HttpServletRequest;

import psdi.mbo.MboRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.controller.MPFormData;
import psdi.webclient.system.controller.UploadFile;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.session.WebClientSession;

public class CertificateBean extends DataBean {
	public int uploadcert()  {
		WebClientSession wcs = this.getCreator().getWebClientSession();
		WebClientEvent wce = wcs.getCurrentEvent();
		HttpServletRequest request = wcs.getRequest();
		MPFormData mpData = null;
		try {
			DataBean par = getParent();
			if (par == null) {
				wcs.showMessageBox(new MXApplicationException("system",
						"noParent"));
				return 0;
			}
			MboRemote mbo = par.getMbo();
			if (mbo == null) {
				wcs.showMessageBox(new MXApplicationException("system",
						"noParentMbo"));
				return 0;
			}
			// A request that isn't multipart ends with 1 and changes nothing.
			if (!MPFormData.isRequestMultipart(request))
				return 1;
			try {
				ControlInstance uploadfileControl = wce
						.getSourceControlInstance();
				String maxfilesize = uploadfileControl
						.getProperty("maxfilesize");
				// maxfilesize must hold an integer. An MXException from MPFormData is added as a
				// warning and leaves mpData null, which returns 1 below.
				mpData = new MPFormData(request, Integer.parseInt(maxfilesize));
			} catch (MXException mxe) {
				wcs.addWarning(mxe);
			}
			if (mpData == null)
				return 1;
			String fName = "";
			fName = mpData.getFullFileName();
			// An empty full file name means no file was chosen, so a message is shown and 0 is
			// returned.
			if (!fName.equals("")) {
				UploadFile uf = new UploadFile(mpData.getFileName(),
						mpData.getFullFileName(), mpData.getFileContentType(),
						mpData.getFileOutputStream());
				if (uf != null) {
					mbo.setValue("CERTIFICATE", uf.getFileOutputStream()
							.toByteArray());
					par.refreshTable();
				}
				return 1;
			} else {
				wcs.showMessageBox(wce, "jspmessages", "nouploadfile", null);
				return 0;
			}
		} catch (MXException e) {
			wcs.addWarning(e);
			return 0;
		} catch (RemoteException e) {
			// A remote error prints the stack trace and returns 1.
			e.printStackTrace();
			return 1;
		}
	}
}
