/*
 * Contract for a notification command: the caller supplies the notification record, session and
 * name, then calls execute, which returns its result as a string.
 */
package com.vallezo.maximo.notify.commands;

import com.vallezo.maximo.notify.UserNotification;
import com.vallezo.maximo.notify.security.NotifySession;
import com.vallezo.maximo.notify.util.NotifyFault;

import java.rmi.RemoteException;

import psdi.util.MXException;

public interface Command {
	
	public String execute() throws NotifyFault;
	public String getName();
	/**
	 * Declared to throw Maximo and remote errors because implementations may read the record here.
	 */
	public void setNotifyMbo(UserNotification mbo) throws MXException, RemoteException;
	public String getSchemaPath();
	public void setSession(NotifySession session);
	public String getVersion();
	public void setNotificationName(String name);
	public String getNotificationName();
	public String getGuid();
	public boolean isAnonymous();
}
