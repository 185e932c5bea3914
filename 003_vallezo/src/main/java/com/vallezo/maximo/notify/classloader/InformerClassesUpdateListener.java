/*
 * Reloads the NOTIFYCLASSES Maximo cache after a committed add, update or delete of an
 * InformerJars record whose ACTIVE, SEQUENCE or DATA value changed, or which is being deleted.
 * eventValidate and postCommitEventAction apply the same two checks, first the event name suffix
 * and then the changed fields, so only events that pass validation trigger the reload. The other
 * two callbacks do nothing.
 */
package com.vallezo.maximo.notify.classloader;

import java.rmi.RemoteException;

import psdi.server.MXServer;
import psdi.server.event.EventListener;
import psdi.server.event.EventMessage;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

class InformerClassesUpdateListener implements EventListener {

	@Override
	public boolean eventValidate(EventMessage eventMsg) throws MXException {
		boolean validateTest = false;
		
		if(testEventName(eventMsg.getEventName())){
			Object eventObj = eventMsg.getEventObject();
			if(eventObj instanceof InformerJars){
				InformerJars jarMbo = (InformerJars) eventObj;
				return testEventObject(jarMbo);
			}
		}
		
		return validateTest;
	}

	@Override
	public void preSaveEventAction(EventMessage eventMessage) throws MXException {
	}

	@Override
	public void eventAction(EventMessage eventMessage) throws MXException {
	}

	@Override
	public void postCommitEventAction(EventMessage postCommit) throws MXException {
		if(testEventName(postCommit.getEventName())){
			Object eventObj = postCommit.getEventObject();
			if(eventObj instanceof InformerJars){
				InformerJars jarMbo = (InformerJars) eventObj;
				if(testEventObject(jarMbo)){
					try {
						// Running after commit means the reload sees the saved jar rows rather
						// than pending changes.
						MXServer.getMXServer().reloadMaximoCache("NOTIFYCLASSES", true);
					} catch (RemoteException e) {
						throw new MXApplicationException("system", "major", e);
					}
				}
			}
		}
	}

	/**
	 * Matches on suffix only, so any event name ending in .add, .update or .delete passes,
	 * whatever object name comes before it.
	 */
	private boolean testEventName(String eventName) {
		return (eventName.endsWith(".add") ||
				 eventName.endsWith(".update") ||
				  eventName.endsWith(".delete"));
	}
	
	private boolean testEventObject(InformerJars jarMbo) throws MXException{
		try {
		return jarMbo.getMboValue("ACTIVE").isModified() ||
				jarMbo.getMboValue("SEQUENCE").isModified() ||
				 jarMbo.getMboValue("DATA").isModified() ||
				  jarMbo.toBeDeleted();
		} catch (RemoteException e) {
			throw new MXApplicationException("system", "major", e);
		}
	}
}
