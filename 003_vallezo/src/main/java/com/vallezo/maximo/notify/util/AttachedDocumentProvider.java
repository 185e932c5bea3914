/*
 * Declares a lookup of an attached-document fragment by docinfo id, file id and version, which
 * reports failure through NotifyFault.
 */
package com.vallezo.maximo.notify.util;

import com.vallezo.maximo.notify.xml.AttachedDocumentFragment;

public interface AttachedDocumentProvider {
	public enum ERROR_CODE { FILE_NOT_FOUND, DOCINFO_NOT_FOUND; }
	
	public AttachedDocumentFragment getAttachedDocumentFragment(long docInfoId, long fileId, int versionId) throws NotifyFault;
}
