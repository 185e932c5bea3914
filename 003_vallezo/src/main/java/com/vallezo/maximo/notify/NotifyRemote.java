package com.vallezo.maximo.notify;

import com.vallezo.maximo.notify.xml.export.NotifyExport;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * Remote interface of the ISNOTIFY record. NotifyObject.modify calls modify here when a child
 * object with the same NOTIFYID changes.
 */
public interface NotifyRemote extends MboRemote {
	/**
	 * Wake up the notification and cause it to be reprocessed
	 * @throws MXException
	 * @throws RemoteException
	 */
	public void refreshNotifications() throws MXException, RemoteException;
	public void refreshNotifications(String notificationName) throws MXException, RemoteException;
	
	/**
	 * Export this notification and it's subrecords into the XML format
	 * @return a String containing the XML representation of this notification
	 * @throws RemoteException
	 * @throws MXException
	 */
	public String export() throws RemoteException, MXException;

	/**
	 * Import information from the XML data in {@link NotifyExport} into this record
	 * @param exportData the data imported
	 * @throws MXException
	 * @throws RemoteException
	 */
	public void importConfiguration(NotifyExport exportData) throws MXException, RemoteException;
	
	/**
	 * Check to see if the user has neccessary permissions for an object/action combination
	 * Check any relationships and relevant configurations to make this determination
	 * @throws MXException
	 * @throws RemoteException
	 */
	public boolean userHasAccess(String user) throws MXException, RemoteException;

	public String getMainObjectName() throws MXException, RemoteException;
	
	/**
	 * Method used by the Remote interface to track changes in the child attributes.  Must be called at the end of the method.
	 * @throws RemoteException
	 * @throws MXException
	 */
	public void modify() throws RemoteException, MXException;
	
	/**
	 * Create sql-tables 
	 * @throws RemoteException
	 * @throws MXException
	 */
	public void queueSqlDatabaseGeneration() throws RemoteException, MXException;
	
	/**
	 * @return human readable string of the Notification
	 */
	public String getMetaData() throws RemoteException, MXException;
}
