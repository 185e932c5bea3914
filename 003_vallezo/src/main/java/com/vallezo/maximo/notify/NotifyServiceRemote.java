package com.vallezo.maximo.notify;

import com.vallezo.maximo.notify.util.NotifyFault;

import java.rmi.RemoteException;
import java.util.List;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.AppServiceRemote;
import psdi.util.MXException;

/**
 * The remote interface for the NotifyService.
 */
public interface NotifyServiceRemote extends AppServiceRemote {

	/**
	 * Session ids are passed as a String to most calls here but as a long to executeCommand and
	 * registerListener, so callers must convert them to match each signature.
	 */
	public abstract String login(String loginId, String notifyNum,
			String password, String deviceId, String deviceDescription,
			boolean compression, String langCode, UserInfo userinfo)
			throws NotifyFault, RemoteException;

	public abstract void logout(String sessionId) throws RemoteException;

	/**
	 * Compression is flagged here by a long isCompressed, not a boolean as in the other calls; the
	 * fragment offset is a String and the proposed size a long.
	 */
	public abstract String getCatalog(String resourceId, String sessionId,
			String fragmentOffset, long proposedFragmentSize,
			int totalBytesWritten, long isCompressed, UserInfo userinfo)
			throws NotifyFault, RemoteException;

	/**
	 * Offset, proposed size and bytes written all arrive as Strings here, whereas getCatalog takes
	 * the size as a long and bytes written as an int.
	 */
	public abstract String sendFile(String fileContent, long resourceId,
			String sessionId, String fragmentOffset,
			String proposedFragmentSize, String totalBytesWritten,
			String fileName, boolean isComplete, boolean isCompressed,
			UserInfo userinfo) throws NotifyFault, RemoteException;

	/**
	 * Failures from this call are declared as MXException rather than the NotifyFault used by the
	 * other session calls.
	 */
	public abstract String executeCommand(long sessionId, String key,
			String value, String context, String parentKey,
			boolean isCompressed, UserInfo userinfo) throws MXException,
			RemoteException;

	public abstract String registerListener(String notifyNum, long sessionId,
			List<String> catalogs, long notifyVersion,
			boolean supportsCompression, UserInfo userinfo) throws NotifyFault,
			RemoteException;

	public abstract String getApplicationVersion(String appName,
			String appVersion, String sessionId, UserInfo userinfo)
			throws NotifyFault, RemoteException;

	public abstract String recordInstrumentData(String sessionId,
			String output, boolean isCompressed, UserInfo userinfo)
			throws NotifyFault, RemoteException;

	public abstract String getUserProfile(String sessionId, UserInfo userinfo)
			throws NotifyFault, RemoteException;

	/**
	 * The notification is identified by a long number here, while login and registerListener take
	 * it as a String.
	 */
	public abstract String getNotification(long notifyNum,
			String notifyVersion, UserInfo userinfo) throws NotifyFault,
			RemoteException;

	/**
	 * Remove all entries from the ISLANGUAGE table that don't map to the base
	 * language.
	 * 
	 * @throws RemoteException
	 */
	public abstract void purgeUnsupportedLanguage() throws RemoteException;

	/**
	 * Immediately delegate to the Notify#activateNow() method
	 * 
	 * @param notify
	 *            The Notify record to activate
	 * @throws MXException
	 *             if there is an error activating the record
	 * @throws RemoteException
	 */
	public abstract void activateNow(MboRemote notify) throws MXException,
			RemoteException;

	/**
	 * Initialize resources and activates a Notify record.
	 * 
	 * @param notify
	 *            The Notify record to initialize and activate
	 * @throws MXException
	 *             if there is an error initializing or activating
	 * @throws RemoteException
	 */
	public abstract void initializeAndActivate(MboRemote notify)
			throws MXException, RemoteException;

	/**
	 * Checks if all NotifyResources are initialized
	 * 
	 * @param notify
	 *            The NotifyResource to check
	 * @return True if all NotifyResources are initialized. False otherwise.
	 * @throws MXException
	 *             if there is an error using the ISNOTIFYRESOURCE mboset
	 * @throws RemoteException
	 */
	public abstract boolean allCatalogsInitialized(MboRemote notify)
			throws MXException, RemoteException;

	/**
	 * Specifies that MaximoGroups should be copied from one notification to
	 * another
	 * 
	 * @param toNotify
	 *            The Notify in context
	 * @param fromNotifySet
	 *            The Notify set that owns the mboset that MaximoGroups will be
	 *            copied from
	 * @param fromMboSet
	 *            The mboset that contains the MaximoGroups which will be copied
	 * @return the number of records that were copied
	 * @throws MXException
	 *             if there is an error using the ISNOTIFYRESOURCE mboset
	 * @throws RemoteException
	 */
	public abstract int copyMaximoGroups(MboRemote toNotify,
			MboSetRemote fromNotifySet, MboSetRemote fromMboSet)
			throws MXException, RemoteException;

}
