/*
 * An event listener that, after each commit, looks up the registered NOTIFY service and wakes its
 * queue. The other event phases do nothing, and validation accepts every event.
 */
package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.server.MXServer;
import psdi.server.event.EventListener;
import psdi.server.event.EventMessage;
import psdi.util.MXException;

public class NotifyRefreshQueueListener implements EventListener {

	@Override
	public void eventAction(EventMessage event) throws MXException {}

	@Override
	public boolean eventValidate(EventMessage event) throws MXException {
		return true;
	}

	@Override
	public void postCommitEventAction(EventMessage event)
			throws MXException {
		try {
			NotifyService notify = (NotifyService) MXServer.getMXServer().lookup("NOTIFY");
			
			// A RemoteException from the lookup or the wake is swallowed, so the commit is not
			// affected.
			notify.wakeQueue();
		} catch (RemoteException e) {
			//Do nothing
		}
	}

	@Override
	public void preSaveEventAction(EventMessage event) throws MXException {}

}
