/*
 * Event listener bound to one notify record. The constructor checks that the record has an APP
 * whose application has a main table, and keeps only the record's unique id. After each committed
 * event it queues a user-expand job for that id on the shared job manager. The other hooks do
 * nothing, and validation always passes.
 */
package com.vallezo.maximo.notify;

import com.vallezo.maximo.notify.queue.notification.JobSpecUserExpand;
import com.vallezo.maximo.notify.queue.notification.NotificationJobManager;
import com.vallezo.maximo.notify.util.NotifyConstants;
import com.vallezo.maximo.util.MXServerFactory;

import java.rmi.RemoteException;

import psdi.app.appsetup.AppSetupServiceRemote;
import psdi.server.event.EventListener;
import psdi.server.event.EventMessage;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;

public class NotifyEventListener implements EventListener {

	private static MXLogger logger = NotifyConstants.INFORMER_LOGGER;

	private final NotificationJobManager notificationJobManager = NotificationJobManager.INSTANCE;

	private long notifyid;

	/**
	 * Rejects a null record, a null APP, or an application without a main table, each with an
	 * informer MXApplicationException.
	 */
	public NotifyEventListener(NotifyRemote notify) throws MXException, RemoteException {
		if (notify == null) {
			throw new MXApplicationException("informer", "listenerRequiresNotification");
		}

		if (notify.isNull("APP")) {
			throw new MXApplicationException("informer", "appRequired");
		}

		this.notifyid = notify.getUniqueIDValue();
		String app = notify.getString("APP");

		// The application must have a main object
		if (((AppSetupServiceRemote) MXServerFactory.getMXServer().lookup("APPSETUP"))
				.getMainTbname(app, MXServerFactory.getMXServer().getSystemUserInfo()) == null)
		{
			throw new MXApplicationException("informer", "objectRequired");
		}
	}

	@Override
	public void postCommitEventAction(EventMessage event) throws MXException {
		// Called after the transaction commits; the job gets the id captured in the constructor,
		// not the record itself.
		this.notificationJobManager.enqueue(new JobSpecUserExpand(notifyid));
	}

	/**
	 * No pre-save work; this hook and eventAction are empty.
	 */
	@Override
	public void preSaveEventAction(EventMessage event) throws MXException {
	}

	@Override
	public void eventAction(EventMessage event) throws MXException {
	}

	@Override
	public boolean eventValidate(EventMessage event) throws MXException {
		return true;
	}

}
