/*
 * Base for commands that keep the notification record, session, notification name and guid handed
 * to them. Subclasses supply the name and execute, and may override the defaults of an empty
 * schema path, an unknown version and non-anonymous use.
 */
package com.vallezo.maximo.notify.commands;

import com.vallezo.maximo.notify.UserNotification;
import com.vallezo.maximo.notify.security.NotifySession;
import com.vallezo.maximo.notify.util.NotifyConstants;
import com.vallezo.maximo.notify.util.NotifyFault;

import java.rmi.RemoteException;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

import psdi.util.MXException;
import psdi.util.logging.MXLogger;

public abstract class BasicCommand implements Command {
	
	/**
	 * Set through setNotifyMbo; stays null if a command is never given a notification record.
	 */
	protected UserNotification mbo = null;
	protected NotifySession session = null;
	/**
	 * Shared by all subclasses, so every command logs to the informer logger.
	 */
	protected static MXLogger logger = NotifyConstants.INFORMER_LOGGER;
	protected String notificationName = null, guid = null;
	
	@Override
	@XmlAttribute(name = "name", required = true)
	public abstract String getName();
	@Override
	public abstract String execute() throws NotifyFault;

	@Override
	public void setNotifyMbo(UserNotification mbo) throws MXException, RemoteException {
		this.mbo = mbo;
	}

	@Override
	public String getSchemaPath() {
		return "";
	}

	@Override
	public void setSession(NotifySession session) {
		this.session = session;
	}
	
	@Override
    public String getVersion() {
        return "unknown";
    }


	@Override
	public void setNotificationName(String name) {
		notificationName = name;
	}

	@Override
	public String getNotificationName() {
		return this.notificationName;
	}
	@Override
	@XmlElement(name = "guid", namespace = "http://www.vallezo.com/maximo/notify")
	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	@Override
	public boolean isAnonymous() {
		return false;
	}
}
