/*
 * Event listener that acts only after commit. When a delete event carries an ASSET record, it
 * loads each ISDEVICE row whose ASSETID equals the deleted asset's unique id, sets that field to
 * null and saves. The device set runs as the system user and is released in a finally block. The
 * other three callbacks do nothing, and eventValidate always returns true.
 */
package com.vallezo.maximo.notify;

import com.vallezo.maximo.notify.util.NotifyConstants;
import com.vallezo.maximo.notify.util.NotifyUtil;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.server.event.EventListener;
import psdi.server.event.EventMessage;
import psdi.util.MXException;

/**
 * This listener watches for assets being deleted and then clears the asset id on the associated device records.
 */
public class NotifyDeviceAssetListener implements EventListener {

	/* (non-Javadoc)
	 * @see psdi.server.event.EventListener#eventAction(psdi.server.event.EventMessage)
	 */
	public void eventAction(EventMessage em) throws MXException {
		// Nothing happens before commit; all the work is in postCommitEventAction.
		return;
	}

	/* (non-Javadoc)
	 * @see psdi.server.event.EventListener#eventValidate(psdi.server.event.EventMessage)
	 */
	public boolean eventValidate(EventMessage em) throws MXException {
		return true;
	}

	/* (non-Javadoc)
	 * @see psdi.server.event.EventListener#postCommitEventAction(psdi.server.event.EventMessage)
	 */
	public void postCommitEventAction(EventMessage em) throws MXException {
		// Matches any event name ending in "delete", in any case. The instanceof test alone
		// already rules out a null event object.
		if ( em.getEventName().toLowerCase().endsWith("delete") && em.getEventObject() != null && em.getEventObject() instanceof MboRemote) {
			MboRemote asset = (MboRemote) em.getEventObject();
			MboSetRemote deviceSet = null;
			try {
				if (asset.isBasedOn("ASSET")) {
					// Uses the system user's identity rather than any user taken from the event.
					deviceSet = MXServer.getMXServer().getMboSet("ISDEVICE", MXServer.getMXServer().getSystemUserInfo());
					SqlFormat sqlf = new SqlFormat("assetid = :1");
					sqlf.setLong(1, asset.getUniqueIDValue());
					deviceSet.setWhere(sqlf.format());
					// save() is called only when at least one device matched.
					if (!deviceSet.isEmpty()) {
						for (MboRemote device = deviceSet.moveFirst(); device != null; device = deviceSet.moveNext()) {
							device.setValueNull("ASSETID");
						}
						deviceSet.save();
					}
				}
			}
			catch (RemoteException e) {
				// Only RemoteException is caught. An MXException from the query or the save
				// reaches the caller after the finally block releases the set.
				NotifyConstants.INFORMER_LOGGER.warn("Error clearing asset id from associated device", e);
			}
			finally {
				NotifyUtil.closeAndCleanup(deviceSet);
			}
		}
	}

	/* (non-Javadoc)
	 * @see psdi.server.event.EventListener#preSaveEventAction(psdi.server.event.EventMessage)
	 */
	public void preSaveEventAction(EventMessage message) throws MXException {
		// Saving needs no pre-save handling here.
		return;
	}
}
