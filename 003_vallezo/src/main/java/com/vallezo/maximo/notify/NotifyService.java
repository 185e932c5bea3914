/*
 * Exposes the mobile notification engine of a Maximo server as a published web service. Each
 * operation validates the session through SessionManager, reads or writes business objects, and
 * returns XML built by NotifyXMLUtils or InformerObjectSerializer, passing larger payloads through
 * compressMessage. Commands run through internalExecuteCommand, which keeps one command-history
 * row per GUID so that a resubmitted command returns its stored response instead of running twice.
 * registerListener is a long poll: it gathers pending device, catalog, notification and
 * server-request events and, when there are none, blocks on a lock that Maximo event-topic
 * listeners can wake. Catalog activation and background scope are delegated to a companion object
 * that init starts and destroy stops.
 */
package com.vallezo.maximo.notify;

import com.vallezo.maximo.notify.commands.Command;
import com.vallezo.maximo.notify.commands.CommandUtilities;
import com.vallezo.maximo.notify.err.NoSuchCatalogException;
import com.vallezo.maximo.notify.queue.catalog.JobConfig;
import com.vallezo.maximo.notify.queue.notification.NotificationJobManager;
import com.vallezo.maximo.notify.requests.CatalogDeltaRequest;
import com.vallezo.maximo.notify.requests.CatalogPreloadRequest;
import com.vallezo.maximo.notify.requests.GetCatalogRequest;
import com.vallezo.maximo.notify.requests.GetUserProfileRequest;
import com.vallezo.maximo.notify.requests.PushRegisterRequest;
import com.vallezo.maximo.notify.requests.ResetDeviceCatalogRequest;
import com.vallezo.maximo.notify.security.SessionInfo;
import com.vallezo.maximo.notify.security.SessionManager;
import com.vallezo.maximo.notify.security.datavalidator.GetAttachedDocumentValidationManager;
import com.vallezo.maximo.notify.security.datavalidator.SendFileValidationManager;
import com.vallezo.maximo.notify.util.AttachedDocumentProvider;
import com.vallezo.maximo.notify.util.CachedCatalog;
import com.vallezo.maximo.notify.util.CommandStillExecutingFault;
import com.vallezo.maximo.notify.util.InformerCommandSerializer;
import com.vallezo.maximo.notify.util.InformerObjectSerializer;
import com.vallezo.maximo.notify.util.InformerTracking;
import com.vallezo.maximo.notify.util.JDBCExtensionsKt;
import com.vallezo.maximo.notify.util.License;
import com.vallezo.maximo.notify.util.MaximoOverrideKeyAccessor;
import com.vallezo.maximo.notify.util.MboUtil;
import com.vallezo.maximo.notify.util.NotifyConstants;
import com.vallezo.maximo.notify.util.NotifyFault;
import com.vallezo.maximo.notify.util.NotifyUtil;
import com.vallezo.maximo.notify.util.codec.Base64;
import com.vallezo.maximo.notify.util.db.DataUtils;
import com.vallezo.maximo.notify.util.db.DbConnectionAccessor;
import com.vallezo.maximo.notify.util.db.DbConnectionManager;
import com.vallezo.maximo.notify.util.db.DbServerType;
import com.vallezo.maximo.notify.xml.AppVersion;
import com.vallezo.maximo.notify.xml.AttachedDocumentFragment;
import com.vallezo.maximo.notify.xml.CommandError;
import com.vallezo.maximo.notify.xml.CommandErrors;
import com.vallezo.maximo.notify.xml.ConfirmPushReceipt;
import com.vallezo.maximo.notify.xml.ConfirmPushReceipts;
import com.vallezo.maximo.notify.xml.DeviceAttributes;
import com.vallezo.maximo.notify.xml.InstrumentData;
import com.vallezo.maximo.notify.xml.NotificationEvent;
import com.vallezo.maximo.notify.xml.NotificationSession;
import com.vallezo.maximo.notify.xml.NotifyXMLUtils;
import com.vallezo.maximo.notify.xml.ProfileResource;
import com.vallezo.maximo.notify.xml.ProfileResourceList;
import com.vallezo.maximo.notify.xml.ServerRequest;
import com.vallezo.maximo.notify.xml.ServerRequests;
import com.vallezo.maximo.notify.xml.UserProfile;
import com.vallezo.maximo.util.MXServerFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import javax.jws.WebMethod;
import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLStreamException;

import kotlinx.coroutines.CoroutineScope;

import org.apache.commons.io.input.ReaderInputStream;
import org.jetbrains.annotations.NotNull;

import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.util.logging.MXLogger;

/**
 * Per-call state lives in local variables and in MBO sets that each method closes in its own
 * finally block; the only instance fields are the companion and the job manager singleton.
 */
public class NotifyService extends AppService implements NotifyServiceRemote {
	public static final String SERVICE_NAME = "NOTIFY";
	/**
	 * Same logger object as NotifyConstants.INFORMER_LOGGER, which most methods below use
	 * directly.
	 */
	public static final MXLogger LOGGER = NotifyConstants.INFORMER_LOGGER;
	private static final long serialVersionUID = 9152091926695968270L;

	/**
	 * Supplies the coroutine scope, the startup monitor and the catalog activation calls; it is
	 * built from the inherited server field in the constructor and started only in init.
	 */
	private final NotifyServiceCompanion notifyServiceCompanion;
	/**
	 * Process-wide job manager singleton; in this class only wakeQueue uses it.
	 */
	private final NotificationJobManager notificationJobManager;

	/**
	 * @param server
	 * @throws RemoteException
	 */
	public NotifyService(MXServer server) throws RemoteException {
		// The superclass constructor stores the server, which the next line reads back through the
		// inherited mxServer field, so this call has to stay first.
		super(server);
		notifyServiceCompanion = new NotifyServiceCompanion(mxServer);
		notificationJobManager = NotificationJobManager.INSTANCE;
	}

	/**
	 * This routine will get the expected language code for the given session. By default this will be the language code that came in with the session, but if that
	 * session does not have a language code (which should never happen), the base language of the Maximo will take precedence. If neither value can be determined,
	 * a {@link NotifyFault} will be thrown.
	 * 
	 * @param sessionInfo
	 */
	@NotNull
	public static String getLangCodeForSession(SessionInfo sessionInfo) throws RemoteException, MXException, NotifyFault {
		// Example: a session whose language code is blank or only spaces falls through to the
		// server's base language; only when that is blank too does the method fail, so callers get
		// a non-blank code or a NotifyFault.
		String langCode = sessionInfo.getLangCode();
		if (langCode == null || langCode.trim().length() <= 0) {
			langCode = MXServer.getMXServer().getBaseLang();
		}

		if (langCode == null || langCode.trim().length() <= 0) {
			throw new NotifyFault(new MXApplicationException("informer", "undeterminedLangCode")); //NOI18N
		} else {
			return langCode;
		}
	}

	public CoroutineScope getInformerContext() {
		return this.notifyServiceCompanion.getInformerScope();
	}

	public StartupMonitor getStartupMonitor() {
		return this.notifyServiceCompanion.getStartupMonitor();
	}

	/**
	 * Called by Maximo when the service is started.
	 */
	@Override
	public void init() {
		// The inherited service setup finishes before the companion starts, and the license
		// override accessor is installed after both.
		super.init();
		this.notifyServiceCompanion.init();
		License.setOverrideKeyAccessor(new MaximoOverrideKeyAccessor());
	}

	/**
	 * Called by Maximo when the service is stopped.
	 */
	@Override
	public void destroy() {
		// Teardown runs in the reverse order of init: the companion stops before the inherited
		// service shuts down.
		this.notifyServiceCompanion.destroy();
		super.destroy();
	}

	/**
	 * This routine will signal to the background processing engine that something new is available to be processed. This allows for specific profiles to be
	 * processed immediately given that something has changed that might cause messages to be generated.
	 * 
	 * @throws RemoteException
	 */
	public void wakeQueue() throws RemoteException {
		this.notificationJobManager.wakeQueue();
	}

	/**
	 * This routine will signal to the background processing engine that something new is available to be processed. This allows for a particular catalog to be
	 * processed immediately when some action requires an update be placed on the catalog queue prior to any data being returned.
	 * 
	 * @throws MXException
	 * @throws RemoteException
	 */
	public void wakeCatalogQueue() throws MXException, RemoteException {
		// Tells the catalog job dispatcher from JobConfig that content changed; no catalog is
		// named, so the dispatcher decides what to process.
		JobConfig.getJobDispatcher().onContentChanged();
	}

	@WebMethod(action = "resetDeviceCatalogs", operationName = "resetDeviceCatalogs")
	public void resetDeviceCatalogs(String sessionKey, String profile, UserInfo maxUserInfo) throws NotifyFault {
		// The profile is checked before any session lookup, so a blank value fails with
		// notificationRequired rather than a session error; most profile-scoped methods below
		// start the same way.
		if (isNullOrEmpty(profile)) {
			throw new NotifyFault(new MXApplicationException("informer", "notificationRequired")); //NOI18N
		}

		try {
			// The three null arguments are where resetDeviceCatalogsPartial passes its catalog,
			// locale and partition lists; how null is read is up to ResetDeviceCatalogRequest.
			SessionInfo sessionInfo = SessionManager.getValidNotifySessionForProfile(sessionKey, profile, maxUserInfo);
			(new ResetDeviceCatalogRequest(sessionInfo, profile, null, null, null)).invoke();
		} catch (RemoteException e) {
			// Both checked exception types become NotifyFault, the only exception the web method
			// declares.
			throw new NotifyFault(e);
		} catch (MXException e) {
			throw new NotifyFault(e);
		}
	}

	@WebMethod(action = "resetDeviceCatalogsPartial", operationName = "resetDeviceCatalogsPartial")
	public void resetDeviceCatalogsPartial(String sessionKey, String profile, List<String> catalogNames, List<String> localeNames, List<String> partitionNames,
			UserInfo maxUserInfo) throws NotifyFault {
		if (isNullOrEmpty(profile)) {
			throw new NotifyFault(new MXApplicationException("informer", "notificationRequired")); //NOI18N
		}

		try {
			SessionInfo session = SessionManager.getValidNotifySessionForProfile(sessionKey, profile, maxUserInfo);
			(new ResetDeviceCatalogRequest(session, profile, catalogNames, localeNames, partitionNames)).invoke();
		} catch (RemoteException e) {
			throw new NotifyFault(e);
		} catch (MXException e) {
			throw new NotifyFault(e);
		}
	}

	@Override
	@WebMethod(action = "login", operationName = "login")
	public String login(String userId, String password, String deviceName, String deviceSerialNumber, String osVersion, boolean compressionSupported,
			String applicationId, UserInfo maxUserInfo) throws NotifyFault {
		try {
			// LoginRequest produces the NotificationSession; the server's current date is set on
			// it before NotifyXMLUtils.getSession renders it, so the client receives the server
			// clock with its new session.
			NotificationSession notificationSession = (new LoginRequest(userId, password, deviceName, deviceSerialNumber, osVersion, compressionSupported,
					applicationId, maxUserInfo)).invoke();

			notificationSession.setServerTime(MXServer.getMXServer().getDate());

			return NotifyXMLUtils.getSession(notificationSession);
		} catch (NotifyFault nf) {
			NotifyConstants.INFORMER_LOGGER.warn("An error occurred during 'login' call", nf); //NOI18N
			throw nf;

		} catch (Exception e) {
			NotifyConstants.INFORMER_LOGGER.warn("An error occurred during 'login' call", e); //NOI18N
			throw new NotifyFault("An error occurred during 'login' call"); //NOI18N
		}
	}

	@Override
	@WebMethod(action = "logout", operationName = "logout")
	public void logout(String sessionKey) throws RemoteException {
		try {
			// Errors while removing the session are logged and swallowed, so logout does not fail
			// toward the client for ordinary exceptions, an unknown key included.
			SessionManager.removeSession(sessionKey);
		} catch (Exception e) {
			NotifyConstants.INFORMER_LOGGER.error(e); 
		}
	}

	/**
	 * Retrieves the actual XSD for a Command. Not used anymore but the method is published and needed for WSDL compatibility.
	 * 
	 * @deprecated
	 */
	@Deprecated
	@WebMethod(action = "getCommandSchema", operationName = "getCommandSchema")
	public String getCommandSchema(String name) throws NotifyFault {
		throw new NotifyFault("This operation is not supported"); //NOI18N
	}

	@Override
	@WebMethod(action = "executeCommand", operationName = "executeCommand")
	public String executeCommand(long notificationId, String sessionKey, String profile, String command, String commandXML, boolean isCompressed,
			UserInfo maxUserInfo) throws MXException, RemoteException {
		// The published variant passes true for inactivateCommandLog, so each successful call also
		// marks the matching isnotifycommandlog rows inactive.
		return internalExecuteCommand(notificationId, sessionKey, profile, command, commandXML, isCompressed, true, maxUserInfo);
	}

	/**
	 * Main entry point into the processing engine. Given a packet of information containing a command, the parameters, a notification id and the session id, the
	 * command will be located, that command populated with the parameters and that command will be executed.
	 */
	public String internalExecuteCommand(long notificationId, String sessionKey, String profile, String command, String commandXML, boolean isCompressed,
			boolean inactivateCommandLog, UserInfo maxUserInfo) throws MXException, RemoteException {
		if (isNullOrEmpty(profile)) {
			throw new NotifyFault(new MXApplicationException("informer", "notificationRequired")); //NOI18N
		}
		// The session is validated before any MBO set is opened, so a rejected session leaves
		// nothing for the finally block below to close.
		SessionInfo sessionInfo = SessionManager.getValidNotifySessionForProfile(sessionKey, profile, maxUserInfo);

		String userId = sessionInfo.getUserId();
		MboSetRemote commands = null;
		MboSetRemote commandHistorySet = null;

		try {
			// The command set is opened with the session user's local UserInfo, so the command
			// record is read in that user's context.
			commands = MXServer.getMXServer().getMboSet("ISNOTIFYCOMMAND", NotifyUtil.getLocalUserInfo(userId)); //NOI18N
			// Matches the command by name, restricted to commands linked to the profile's ISNOTIFY
			// record, so a command name is found only within the profiles it is linked to.
			SqlFormat sqlf = new SqlFormat("name = :1 and notifycommandid in (select notifycommandid from isnotifycommandlink where notifyid = (select notifyid from isnotify where notifynum = :2))"); //NOI18N
			sqlf.setObject(1, "ISNOTIFYCOMMAND", "NAME", command); //NOI18N
			sqlf.setObject(2, "ISNOTIFY", "NOTIFYNUM", profile); //NOI18N
			commands.setWhere(sqlf.format());

			// hasGUID decides whether history is read and written; notifyid stays -1 unless a
			// notification or profile record is found below, and is then handed to
			// finalizeCommandHistory.
			boolean hasGUID = false;
			long notifyid = -1;

			// An unknown command is logged through CommandUtilities and reported with the
			// COMMAND_NOT_FOUND fault code, which clients can test instead of parsing the message.
			if (commands.isEmpty()) {
				CommandUtilities.logMessage("Did not find command.", "The command was not found", command, commandXML, notificationId, sessionInfo, profile, //NOI18N
						null);
				NotifyFault nf = new NotifyFault("Command " + command + " not found."); //NOI18N
				nf.setFaultCodeAsString("COMMAND_NOT_FOUND"); //NOI18N
				throw nf;
			}

			// The first matching row supplies the command template; c holds it until
			// deserialization returns a populated instance.
			NotifyCommandRemote cmd = (NotifyCommandRemote) commands.getMbo(0);
			Command c = cmd.getCommand();
			try {
				// Compressed payloads are expanded first, so the GUID scan in the catch block
				// below sees plain XML whenever decompression itself succeeded.
				if (isCompressed) {
					commandXML = NotifyXMLUtils.decompressMessage(commandXML);
				}
				// The XML string is turned into a UTF-8 byte stream because the serializer reads
				// an InputStream.
				InputStream is = new ReaderInputStream(new StringReader(commandXML), "UTF-8"); //NOI18N
				c = InformerCommandSerializer.getInstance().deserialize(cmd, is);
			} catch (Throwable t) {
				// When parsing fails the GUID is pulled out by plain text search, so the error can
				// still be tied to the client's command. Example: in <cmd><guid>ab</guid></cmd>
				// the open tag starts at 5 and the close tag at 13; 13 exceeds 5 + 6, so the
				// substring from 11 to 13 gives ab. An empty <guid></guid> fails that test and
				// leaves guid null.
				String guid = null;
				String openTag = "<guid>"; //NOI18N
				String closeTag = "</guid>"; //NOI18N

				int start = commandXML.indexOf(openTag);
				int end = commandXML.indexOf(closeTag);

				if (start > -1 && end > start + openTag.length()) {
					guid = commandXML.substring(start + openTag.length(), end);
				}
				CommandUtilities.handleError(t, command, commandXML, notificationId, sessionInfo, profile, guid);
			}

			try {
				// A command without a GUID skips history entirely, so it cannot be deduplicated
				// and runs every time it is sent.
				hasGUID = c.getGuid() != null && c.getGuid().length() > 0;
				if (hasGUID) {
					// History is looked up by GUID alone, across all sessions and devices, so a
					// retry from a new session still finds the earlier run.
					sqlf = new SqlFormat("guid = :1"); //NOI18N
					sqlf.setObject(1, "ISCOMMANDHISTORY", "GUID", c.getGuid()); //NOI18N
					commandHistorySet = MXServer.getMXServer().getMboSet("ISCOMMANDHISTORY", NotifyUtil.getLocalUserInfo(userId)); //NOI18N
					commandHistorySet.setWhere(sqlf.format());
					commandHistorySet.reset();

					// If the record is found and being executed
					if (!commandHistorySet.isEmpty()) {
						// Another executor holds this GUID as RUNNING, so the status is polled
						// every 5000 ms until 10000 ms have passed. Trace: counter 0 sleeps and
						// becomes 5000, counter 5000 sleeps and becomes 10000, the loop ends and
						// CommandStillExecutingFault is thrown, about ten seconds after entry. If
						// the run finishes successfully meanwhile its stored RESPONSE is returned;
						// if it finished without success the loop breaks and the command executes
						// again below.
						if (commandHistorySet.getMbo(0).getInt("INEXECUTION") == CommandUtilities.ExecutionStatus.RUNNING.getValue()) { //NOI18N
							int interval = 5000;
							int maxTime = 10000;
							int counter = 0;
							while (counter < maxTime) {
								Thread.sleep(interval);
								// reset re-queries the database so the status written by the other
								// executor becomes visible; the cached row alone would never
								// change.
								commandHistorySet.reset();
								if (commandHistorySet.getMbo(0).getInt("INEXECUTION") != CommandUtilities.ExecutionStatus.RUNNING.getValue()) { //NOI18N
									if (CommandUtilities.commandWasSuccessful(c.getGuid(), true)) {
										return commandHistorySet.getMbo(0).isNull("RESPONSE") ? null : commandHistorySet.getMbo(0).getString("RESPONSE"); //NOI18N
									}
									//finished without success, run it again
									break;
								}
								counter += interval;
							}
							if (counter >= maxTime) {
								throw new CommandStillExecutingFault();
							}
						} else if (CommandUtilities.commandWasSuccessful(c.getGuid(), false)) {
							// A finished earlier run that succeeded returns its stored response,
							// with a null RESPONSE column giving a null result; a finished run
							// that did not succeed falls through and the command executes again.
							return commandHistorySet.getMbo(0).isNull("RESPONSE") ? null : commandHistorySet.getMbo(0).getString("RESPONSE"); //NOI18N
						}
					} else {
						// First sighting of this GUID: a RUNNING history row is inserted before
						// execution, recording the session, login, user, host and node, so a
						// concurrent duplicate finds RUNNING and waits instead of executing.
						MboRemote commandHistory = commandHistorySet.add();
						commandHistory.setValue("COMMANDID", cmd.getUniqueIDValue()); //NOI18N
						commandHistory.setValue("GUID", c.getGuid()); //NOI18N
						commandHistory.setValue("SESSIONKEY", sessionKey); //NOI18N
						commandHistory.setValue("LOGINID", sessionInfo.getLoginId()); //NOI18N
						commandHistory.setValue("USERID", sessionInfo.getUserId()); //NOI18N
						commandHistory.setValue("HOSTNAME", MXServer.getMXServer().getRegistryHostName()); //NOI18N
						commandHistory.setValue("NODE", MXServer.getMXServer().getName()); //NOI18N
						commandHistory.setValue("INEXECUTION", CommandUtilities.ExecutionStatus.RUNNING.getValue()); //NOI18N

						// The raw command XML is kept in history only when
						// CommandUtilities.isXmlBeStored allows it.
						if (CommandUtilities.isXmlBeStored()) {
							commandHistory.setValue("XML", commandXML); //NOI18N
						}

						try {
							commandHistorySet.save();
						} catch (MXSystemException e) {
							// If the save failed and a history record for this GUID now exists,
							// another thread is already running the command.
							commandHistorySet.clear();
							commandHistorySet.reset();
							if (!commandHistorySet.isEmpty()) {
								throw new CommandStillExecutingFault();
							} else {
								throw e;
							}
						}
					}
				}

				// Session and profile name are set after deserialization, so whatever the
				// deserializer produced for them is replaced by the validated values.
				c.setSession(sessionInfo);
				c.setNotificationName(profile);

				MboSetRemote notifications = null;
				try {
					// Notification lookups are restricted to rows of the session user, so a
					// notificationId belonging to another user resolves to null and the command
					// runs with no notification attached.
					notifications = MXServer.getMXServer().getMboSet("ISUSERNOTIFICATION", NotifyUtil.getLocalUserInfo(userId)); //NOI18N
					sqlf = new SqlFormat("userid = :1"); //NOI18N
					sqlf.setObject(1, "ISUSERNOTIFICATION", "USERID", userId); //NOI18N
					notifications.setWhere(sqlf.format());

					if (notificationId > 0) {
						MboRemote mbo = notifications.getMboForUniqueId(notificationId);
						if (mbo != null) {
							NotifyRemote n = (NotifyRemote) mbo.getMboSet("NOTIFY").getMbo(0); //NOI18N
							notifyid = n.getUniqueIDValue();

							// Even the user's own notification is refused when the user is no
							// longer a member of its profile, as checked through the NOTIFYUSER
							// relationship in userHasAccess.
							if (!userHasAccess(n, userId)) {
								throw new NotifyFault(new MXApplicationException("informer", "noAccess")); //NOI18N
							} else {
								c.setNotifyMbo((UserNotification) mbo);
							}
						}
					} else if (profile != null) {
						// Without a notification id, the profile's ISNOTIFY id is read with the
						// system user so that finalizeCommandHistory can still record which
						// profile the command belonged to.
						MboSetRemote notifySet = null;
						try {
							notifySet = MXServer.getMXServer().getMboSet("ISNOTIFY", MXServer.getMXServer().getSystemUserInfo()); //NOI18N
							sqlf = new SqlFormat("notifynum = :1"); //NOI18N
							sqlf.setObject(1, "ISNOTIFY", "NOTIFYNUM", profile); //NOI18N
							notifySet.setWhere(sqlf.format());

							if (!notifySet.isEmpty()) {
								notifyid = notifySet.getMbo(0).getUniqueIDValue();
							}
						} finally {
							NotifyUtil.closeAndCleanup(notifySet);
						}

					}
				} finally {
					NotifyUtil.closeAndCleanup(notifications);
				}

				// The command runs only after the notification lookup sets are closed; its string
				// is both the web method result and, for GUID commands, the response stored for
				// replays.
				String result = c.execute();
				if (hasGUID) {
					// Marks the history row SUCCEEDED with this response, which is what later
					// duplicates of the GUID receive from the checks above.
					CommandUtilities.finalizeCommandHistory(c.getGuid(), notifyid, result, CommandUtilities.ExecutionStatus.SUCCEEDED, commandXML); //NOI18N
				}
				// Deactivates the command-log rows for this GUID over a direct JDBC connection;
				// the explicit commit is issued only when auto-commit is off, because otherwise
				// the update is committed by the driver already.
				if (inactivateCommandLog) {
					String guid = c.getGuid();
					DbConnectionManager con = DbConnectionManager.getInstance();
					DbConnectionAccessor dbAccessor = con.getMaximoConnection();
					dbAccessor.useConn(new DataUtils.DbConnectionConsumer() {
						@Override
						public void useConnection(@NotNull Connection conn, @NotNull DbServerType serverType) throws RemoteException, MXException, SQLException {
							JDBCExtensionsKt.executeUpdate(conn, "" +
									"  UPDATE isnotifycommandlog  SET active = ?  WHERE guid = ? ",
									Arrays.asList(false, guid));

							if (!conn.getAutoCommit()) {
								conn.commit();
							}
						}
					});					
				}
				return result;

			} catch (CommandStillExecutingFault ce) {
				// The command is still running elsewhere.
				throw ce;

			} catch (NotifyFault nf) {
				// CommandStillExecutingFault is caught ahead of this handler and rethrown
				// untouched, so it is neither logged as a command error nor passed to handleError.
				// Here the fault receives the user's language code for its message; failure to
				// read the code is swallowed so the original fault is still logged and thrown.
				try {
					nf.setLangCode(NotifyUtil.getLocalUserInfo(sessionInfo.getUserId()).getLangCode());
				} catch (Exception ignore) {
					// not a concern if we can't determine the lang code
				}
				CommandUtilities.logError(nf, command, commandXML, notificationId, sessionInfo, profile, c.getGuid());

				throw nf;

			} catch (Throwable t) {
				// Any other failure, including unchecked exceptions from execute, goes to
				// handleError together with the command's GUID.
				CommandUtilities.handleError(t, command, commandXML, notificationId, sessionInfo, profile, c.getGuid());
			}

		} catch (MXException mxe) {
			// Checked exceptions escaping the outer block, such as those from the command lookup,
			// reach handleError with a null GUID.
			CommandUtilities.handleError(mxe, command, commandXML, notificationId, sessionInfo, profile, null);
		} catch (RemoteException re) {
			CommandUtilities.handleError(re, command, commandXML, notificationId, sessionInfo, profile, null);
		} finally {
			// Both sets are closed on every exit, including the early returns of stored responses.
			CommandUtilities.close(commands);
			NotifyUtil.closeAndCleanup(commandHistorySet);
		}

		// Reached only when a handleError call returns instead of throwing.
		return null;
	}

	@WebMethod(action = "getDomainValues", operationName = "getDomainValues")
	public String getDomainValues(String objectName, long uniqueId, String listName, String selectedValues, int offset, int count, String sessionKey,
			UserInfo maxUserInfo) throws RemoteException, MXException {
		// The object is fetched by unique id from a fresh set of the named MBO type; a missing
		// object or an empty value list gives null rather than an empty XML document, and the
		// offset, count and selected values go to NotifyXMLUtils.getDomainValues.
		SessionInfo sessionInfo = SessionManager.getValidNotifySession(sessionKey, maxUserInfo);
		MboSetRemote set = null;

		try {
			set = MXServerFactory.getMboSet(objectName);
			MboRemote obj = set.getMboForUniqueId(uniqueId);
			if (obj == null) {
				return null;
			}
			MboSetRemote listValues = obj.getList(listName);

			if (listValues.isEmpty()) {
				return null;
			}

			String retVal = NotifyXMLUtils.getDomainValues(obj, listValues, listName, selectedValues, offset, count);
			return compressMessage(retVal, sessionInfo);
		} finally {
			NotifyUtil.closeAndCleanup(set);
		}
	}

	@Override
	@WebMethod(action = "getNotification", operationName = "getNotification")
	public String getNotification(long notificationId, String sessionKey, UserInfo maxUserInfo) throws NotifyFault, RemoteException {
		SessionInfo sessionInfo = SessionManager.getValidNotifySession(sessionKey, maxUserInfo);
		String userId = sessionInfo.getUserId();
		MboSetRemote set = null;

		try {
			// The query runs as the system user but is filtered to the session user, the given id
			// and active rows, so a user can fetch only their own active notifications.
			set = MXServer.getMXServer().getMboSet("ISUSERNOTIFICATION", MXServer.getMXServer().getSystemUserInfo()); //NOI18N
			SqlFormat sqlf = new SqlFormat("userid = :1 and usernotificationid = :2 and active = :3"); //NOI18N
			sqlf.setObject(1, "ISUSERNOTIFICATION", "USERID", userId); //NOI18N
			sqlf.setLong(2, notificationId); //NOI18N
			sqlf.setBoolean(3, true); //NOI18N
			set.setWhere(sqlf.format());

			if (set.isEmpty()) {
				return null;
			} else {
				MboRemote notification = set.getMbo(0);
				// Profile authorization is checked after the fetch: a session not valid for the
				// notification's profile gets an unauthorized fault even though the row belongs to
				// its user.
				String profileName = notification.getString("NOTIFY.NOTIFYNUM");
				if (!sessionInfo.isValidForProfile(profileName)) {
					throw new NotifyFault("[informer:unauthorizedSession]");
				}

				// With retrieval tracking on, each fetch writes an ISRETRIEVALTRACKING row holding
				// the notification's id, sequence, profile id and date, plus the device id when
				// the session's device is found.
				if (NotifyUtil.isTrackingRetrieval()) {
					MboSetRemote retrievalSet = null;
					MboSetRemote deviceSet = null;

					try {
						retrievalSet = MXServer.getMXServer().getMboSet("ISRETRIEVALTRACKING", MXServer.getMXServer().getSystemUserInfo()); //NOI18N
						deviceSet = MXServer.getMXServer().getMboSet("ISDEVICE", MXServer.getMXServer().getSystemUserInfo()); //NOI18N

						MboRemote mbo = retrievalSet.add();
						mbo.setValue("USERNOTIFICATIONID", notification.getUniqueIDValue()); //NOI18N
						mbo.setValue("SEQUENCE", notification.getString("SEQUENCE")); //NOI18N
						mbo.setValue("NOTIFYID", notification.getLong("NOTIFYID")); //NOI18N
						mbo.setValue("RETRIEVALDATE", MXServer.getMXServer().getDate()); //NOI18N

						MboRemote device = sessionInfo.getDevice(deviceSet);
						if (device != null) {
							mbo.setValue("DEVICEID", device.getUniqueIDValue()); //NOI18N
						}

						retrievalSet.save();
					} finally {
						NotifyUtil.closeAndCleanup(retrievalSet);
						NotifyUtil.closeAndCleanup(deviceSet);
					}
				}

				// The XML is built before the push-device updates, so nothing those updates do can
				// change the response.
				String notificationXml = NotifyXMLUtils.getNotificationXml(notification);

				// Copies the notification's sequence into LASTSEQUENCE on each push device linked
				// to it. Errors are logged at debug level and swallowed, both per device and for
				// the loop as a whole, so push bookkeeping cannot stop the notification being
				// returned.
				try {
					MboSetRemote deviceSet = notification.getMboSet("PUSHDEVICE"); //NOI18N
					if (deviceSet != null) {
						MboRemote device = deviceSet.moveFirst();
						while (device != null) {
							// Each device is reloaded by unique id into its own ISPUSHDEVICE set,
							// saved there, and that set is closed before moving to the next
							// device.
							MboSetRemote pushSet = MXServer.getMXServer().getMboSet("ISPUSHDEVICE", MXServer.getMXServer().getSystemUserInfo()); //NOI18N
							try {
								long localId = device.getUniqueIDValue();
								MboRemote pushToUpdate = pushSet.getMboForUniqueId(localId);
								if (pushToUpdate != null) {
									pushToUpdate.setValue("LASTSEQUENCE", notification.getLong("SEQUENCE")); //NOI18N
									pushSet.save();
								}
							} catch (Throwable t) {
								NotifyConstants.INFORMER_LOGGER.debug("Error updating push device sequence:" + t.getMessage(), t); //NOI18N
							} finally {
								NotifyUtil.closeAndCleanup(pushSet);
								pushSet = null;
							}

							device = deviceSet.moveNext();
						}
						deviceSet.save();
					}
				} catch (Throwable t) {
					NotifyConstants.INFORMER_LOGGER.debug("Error updating push device sequence:" + t.getMessage(), t); //NOI18N
				}

				return compressMessage(notificationXml, sessionInfo);
			}
		} catch (NotifyFault nf) {
			// NotifyFault keeps its original content while remote and Maximo errors are wrapped;
			// all three are logged at error level first.
			NotifyConstants.INFORMER_LOGGER.error(nf);
			throw nf;

		} catch (RemoteException re) {
			NotifyConstants.INFORMER_LOGGER.error(re);
			throw new NotifyFault(re);

		} catch (MXException mxe) {
			NotifyConstants.INFORMER_LOGGER.error(mxe);
			throw new NotifyFault(mxe);

		} finally {
			NotifyUtil.closeAndCleanup(set);
		}
	}

	@Override
	@WebMethod(action = "registerListener", operationName = "registerListener")
	public String registerListener(String sessionKey, long sequence, List<String> profiles, long timeout, boolean refreshOnly, UserInfo maxUserInfo)
			throws NotifyFault {
		// At least one profile is required, and every profile must be valid for the session; a
		// single invalid profile rejects the whole call.
		if (profiles == null || profiles.isEmpty()) {
			throw new NotifyFault(new MXApplicationException("informer", "requiresNotificationNames")); //NOI18N
		}
		// The client sends the timeout in seconds; from here on it is milliseconds, so 90 becomes
		// 90000.
		timeout *= 1000;
		SessionInfo sessionInfo = SessionManager.getValidNotifySession(sessionKey, maxUserInfo);

		for (String profileName : profiles) {
			if (!sessionInfo.isValidForProfile(profileName)) {
				throw new NotifyFault("[informer:unauthorizedSession]");
			}
		}

		String userId = sessionInfo.getUserId();
		String loginId = sessionInfo.getLoginId();
		int registrationId = -1;
		int catNotifyRegId = -1;
		int catDevNotifyRegId = -1;

		/*
		 * When gathering more than one event, the system will always default to gathering catalog data, notification and any device specific events.
		 */
		ArrayList<NotifyEvent> events = new ArrayList<NotifyEvent>();

		// A session without a user or login id yields null, the same answer as no events.
		if (userId == null || userId.trim().length() == 0 || loginId == null || loginId.trim().length() == 0) {
			return null;
		} else {
			MboSetRemote deviceSet = null;

			try {
				// Beyond the session check, each profile must have an active ISNOTIFY record with
				// the user as a member; failing any profile returns null instead of a fault.
				for (String profile : profiles) {
					if (!userHasAccess(profile, userId)) {
						return null;
					}
				}

				deviceSet = MXServer.getMXServer().getMboSet("ISDEVICE", MXServer.getMXServer().getSystemUserInfo()); //NOI18N

				long deviceId = 0;
				// deviceId stays 0 when the session has no matching device, and the listener is
				// built with that value.
				MboRemote device = sessionInfo.getDevice(deviceSet);
				if (device != null) {
					deviceId = device.getUniqueIDValue();
				}

				// refreshOnly limits the call to notifications: device events, catalog updates and
				// server requests are skipped, and the method returns before any waiting.
				if (!refreshOnly) {
					if (device != null) {
						// First check if there is a log level change
						if (!device.getBoolean("LOGFETCHEDBYPOLL") && //NOI18N
								!device.getString("LOGLEVEL").equalsIgnoreCase(device.getString("CURRENTLOGLEVEL"))) { //NOI18N
							// A log-level change is announced once: LOGFETCHEDBYPOLL is set so
							// later polls stay quiet until confirmLogLevel clears the flag.
							NotifyEvent ne = new NotifyEvent();
							ne.setType(NotificationEvent.EVENT_TYPE.LOG_LEVEL);
							events.add(ne);
							device.setValue("LOGFETCHEDBYPOLL", true); //NOI18N
						}

						// Check if instrumentation has been requested
						if (!device.getBoolean("INSTRUMENTATIONFETCHED") && device.getBoolean("INSTRUMENTREQPENDING")) { //NOI18N
							// An instrumentation request is announced once: INSTRUMENTATIONFETCHED
							// is set here and cleared again by recordInstrumentData.
							NotifyEvent ne = new NotifyEvent();
							ne.setType(NotificationEvent.EVENT_TYPE.INSTRUMENTATION);
							events.add(ne);
							device.setValue("INSTRUMENTATIONFETCHED", true); //NOI18N
						}

						// Check if logs have been requested. If the confirmed flag is false, then log has been requested and not retrieved yet.
						MboSetRemote logSet = device.getMboSet("LOG"); //NOI18N
						// :no binds the false value; one LOG event is added however many rows
						// match, and each row's CONFIRMED is set so the next poll finds none of
						// them.
						logSet.setWhere("status = 'PENDING' and confirmed = :no"); //NOI18N
						if (!logSet.isEmpty()) {
							NotifyEvent ne = new NotifyEvent();
							ne.setType(NotificationEvent.EVENT_TYPE.LOG);
							events.add(ne);
							int cnt = logSet.count();
							for (int i = 0; i < cnt; i++) {
								MboRemote log = logSet.getMbo(i);
								if (log != null) {
									log.setValue("CONFIRMED", true);
								}
							}
						}

						// Screenshots follow the same pattern as logs, with one SCREENSHOT event
						// for any number of pending rows.
						MboSetRemote scSet = device.getMboSet("SCREENSHOT"); //NOI18N
						scSet.setWhere("status = 'PENDING' and confirmed = :no"); //NOI18N
						if (!scSet.isEmpty()) {
							NotifyEvent ne = new NotifyEvent();
							ne.setType(NotificationEvent.EVENT_TYPE.SCREENSHOT);
							events.add(ne);
							int cnt = scSet.count();
							for (int i = 0; i < cnt; i++) {
								MboRemote sc = scSet.getMbo(i);
								if (sc != null) {
									sc.setValue("CONFIRMED", true);
								}
							}
						}

						// The device set is saved only when this block added an event; the log and
						// screenshot rows belong to related sets of the device, so this one save
						// persists the flag changes made on them.
						if (events.size() > 0) {
							deviceSet.save();
						}
					}

					// Result order: device events first, then catalog changes, then notifications.
					NotifyEvent[] retVal = getPendingCatalogUpdates(sessionInfo, profiles);
					if (retVal != null) {
						for (NotifyEvent e : retVal) {
							events.add(e);
						}
					}
				}

				// Notifications are gathered in both modes; a negative sequence makes
				// getPendingNotifications return null, which skips them.
				NotifyEvent[] retVal = getPendingNotifications(sessionInfo, profiles, sequence);
				if (retVal != null) {
					for (NotifyEvent e : retVal) {
						events.add(e);
					}
				}

				// In refresh mode the answer is immediate: the collected events, or null.
				if (refreshOnly) {
					if (events.size() > 0) {
						NotifyEvent[] eventVals = new NotifyEvent[events.size()];
						eventVals = events.toArray(eventVals);
						return compressMessage(NotifyXMLUtils.createEventNotification(eventVals), sessionInfo);
					} else {
						return null;
					}
				} else {
					// Server requests are gathered only in full mode and only in this first pass,
					// never after a wake-up.
					retVal = getPendingServerRequests(sessionInfo);
					if (retVal != null) {
						for (NotifyEvent e : retVal) {
							events.add(e);
						}
					}
				}

				// Anything found so far is returned at once; with nothing pending and a timeout of
				// zero or less the call ends without waiting.
				if (events.size() > 0) {
					NotifyEvent[] eventVals = new NotifyEvent[events.size()];
					eventVals = events.toArray(eventVals);
					return compressMessage(NotifyXMLUtils.createEventNotification(eventVals), sessionInfo);
				} else if (timeout <= 0) {
					return null;
				}

				// A fresh monitor per call is handed to both the listener and the session, so the
				// wait below ends when the object is notified or a wait times out.
				Object syncLock = new Object();
				NotifyListener listener = new NotifyListener(userId, syncLock, profiles, deviceId);
				sessionInfo.setLock(syncLock);

				// The listener watches user-notification events, any catalog-data event and
				// deletion of catalog-device rows; the three registrations are undone in the
				// finally block whatever path the call leaves by.
				registrationId = MXServer.getEventTopicTree().register("maximo.isusernotification.*", listener); //NOI18N
				catNotifyRegId = MXServer.getEventTopicTree().register("maximo.iscatalogdata.*", listener); //NOI18N
				catDevNotifyRegId = MXServer.getEventTopicTree().register("maximo.iscatalogdevice.delete", listener); //NOI18N

				// Example: a 90-second timeout is 90000 ms, so count is 3 and the loop below waits
				// up to three times 30 seconds, checking the database after each wake or timeout.
				// Timeouts of 30 seconds or less keep count at 0 and use one wait of the full
				// timeout.
				int i = 0;
				int count = 0;

				// Calculate how many 30 second waits make up the requested timeout,
				// so that we listen for at least the timeout
				if (timeout > 30000) {
					count = Math.round(timeout / 30000);
				}

				// wait needs the monitor held; it releases the monitor while sleeping, so another
				// thread can take it to notify.
				synchronized (syncLock) {
					try {
						if (count > 0) {
							while (i++ < count) {
								syncLock.wait(30000);
								// A catalog-reset event from the listener takes priority and is
								// returned alone, without the database checks below.
								if (listener.getNotifyEvent() != null && listener.getNotifyEvent().isCatalogReset()) {
									NotifyEvent[] newEvents = new NotifyEvent[1];
									newEvents[0] = listener.getNotifyEvent();
									return compressMessage(NotifyXMLUtils.createEventNotification(newEvents), sessionInfo);
								}
								// After each wake or 30-second tick, catalog updates and
								// notifications are queried again, so changes that raised no
								// listener event are still found at the next tick.
								retVal = getPendingCatalogUpdates(sessionInfo, profiles);
								if (retVal != null) {
									for (NotifyEvent e : retVal) {
										events.add(e);
									}
								}
								retVal = getPendingNotifications(sessionInfo, profiles, sequence);
								if (retVal != null) {
									for (NotifyEvent e : retVal) {
										events.add(e);
									}
								}
								if (events.size() > 0) {
									NotifyEvent[] eventVals = new NotifyEvent[events.size()];
									eventVals = events.toArray(eventVals);
									return compressMessage(NotifyXMLUtils.createEventNotification(eventVals), sessionInfo);
								}
							}
						} else {
							// Short timeouts use a single wait and then re-check the session; a
							// session that ended meanwhile returns null, while errors from that
							// check are only logged and the method continues.
							syncLock.wait(timeout);
							try {
								if (SessionManager.getValidNotifySession(sessionKey, maxUserInfo) == null) {
									return null;
								}
							} catch (Exception e) {
								NotifyConstants.INFORMER_LOGGER.warn("Error checking for valid register listener sesssion", e); //NOI18N
							}
						}
					} catch (InterruptedException e) {
					}
				}

				// Detaches the lock from the session now that this call has stopped waiting.
				sessionInfo.setLock(null);

				// An event captured by the listener wins; otherwise whatever retVal last held is
				// added to events, which are returned when any exist, else null.
				if (listener.getNotifyEvent() != null) {
					NotifyEvent[] ne = new NotifyEvent[1];
					ne[0] = listener.getNotifyEvent();
					return compressMessage(NotifyXMLUtils.createEventNotification(ne), sessionInfo);
				} else if (retVal != null) {
					for (NotifyEvent e : retVal) {
						events.add(e);
					}
					if (events.size() > 0) {
						NotifyEvent[] eventVals = new NotifyEvent[events.size()];
						eventVals = events.toArray(eventVals);
						return compressMessage(NotifyXMLUtils.createEventNotification(eventVals), sessionInfo);
					} else {
						return null;
					}
				} else {
					return null;
				}
			} catch (NotifyFault nf) {
				// NotifyFault passes through unchanged; IO and Maximo errors are logged and
				// wrapped.
				throw nf;
			} catch (IOException ioe) {
				NotifyConstants.INFORMER_LOGGER.error(ioe);
				throw new NotifyFault(new MXApplicationException("informer", "IOException", ioe)); //NOI18N
			} catch (MXException mxe) {
				NotifyConstants.INFORMER_LOGGER.error(mxe);
				throw new NotifyFault(mxe);
			} finally {
				// Unregistering runs on every exit, including the early returns that happen before
				// registration, while the ids still hold -1.
				NotifyUtil.unregister("maximo.isusernotification.*", registrationId);
				NotifyUtil.unregister("maximo.iscatalogdata.*", catNotifyRegId);
				NotifyUtil.unregister("maximo.iscatalogdevice.delete", catDevNotifyRegId);
				NotifyUtil.closeAndCleanup(deviceSet);
			}
		}
	}

	@Override
	@WebMethod(action = "getApplicationVersion", operationName = "getApplicationVersion")
	public String getApplicationVersion(String sessionKey, String profile, String platformType, UserInfo maxUserInfo) throws NotifyFault {
		if (isNullOrEmpty(profile)) {
			throw new NotifyFault(new MXApplicationException("informer", "notificationRequired")); //NOI18N
		}

		// The returned session is not needed; the call only rejects an invalid session before the
		// query.
		SessionManager.getValidNotifySessionForProfile(sessionKey, profile, maxUserInfo);

		try {
			// Active deployments of the platform type for this profile, newest VERSION first; only
			// the first row is read, so the result describes the highest version, or is null when
			// none exists.
			SqlFormat sqlf = new SqlFormat("type = :1 AND active = :yes AND notifyid = (SELECT notifyid FROM isnotify WHERE notifynum = :2)"); //NOI18N
			sqlf.setObject(1, "ISAPPDEPLOY", "TYPE", platformType); //NOI18N
			sqlf.setObject(2, "ISNOTIFY", "NOTIFYNUM", profile); //NOI18N
			// The download URL is resolved before the query so the result-set handler can capture
			// it as an effectively final local.
			String appLinkUrl = NotifyUtil.getAppDownloadUrl(profile);
			UserInfo maxUser = MXServer.getMXServer().getSystemUserInfo();

			AppVersion av = (AppVersion) DataUtils.queryByMbo(
					maxUser,
					"ISAPPDEPLOY", //NOI18N
					new String[] { "VERSION", "VERSIONNAME" }, //NOI18N
					sqlf.format(),
					"VERSION DESC", //NOI18N
					new DataUtils.ResultSetHandler<AppVersion>() {
						@Override
						public AppVersion useResultSet(@NotNull ResultSet rs) throws RemoteException, MXException, SQLException {

							if (!rs.next()) {
								return null;
							}

							int version = rs.getInt("VERSION"); //NOI18N
							String versionName = rs.getString("VERSIONNAME"); //NOI18N
							return new AppVersion(version, versionName, appLinkUrl);
						}
					});
			if (av == null) {
				return null;
			}
			return InformerObjectSerializer.getInstance().serialize(av, InformerObjectSerializer.MARSHAL_PPRINT);
		} catch (NotifyFault nf) {
			throw nf;
		} catch (SQLException sqle) {
			NotifyConstants.INFORMER_LOGGER.error(sqle);
			throw new NotifyFault(sqle);
		} catch (RemoteException re) {
			NotifyConstants.INFORMER_LOGGER.error(re);
			throw new NotifyFault(re);
		} catch (MXException mxe) {
			NotifyConstants.INFORMER_LOGGER.error(mxe);
			throw new NotifyFault(mxe);
		} catch (JAXBException e) {
			NotifyConstants.INFORMER_LOGGER.error(e);
			throw new NotifyFault(e);
		}
	}

	@WebMethod(action = "confirmPushReceipt", operationName = "confirmPushReceipt")
	public void confirmPushReceipt(String sessionKey, String confirmPushReceiptXml, UserInfo maxUserInfo) throws NotifyFault {
		// With push tracking disabled the call does nothing, not even a session check.
		if (!NotifyUtil.isTrackingPush()) {
			return;
		}

		SessionInfo session = SessionManager.getValidNotifySession(sessionKey, maxUserInfo);
		MboSetRemote deviceSet = null;

		try {
			deviceSet = MXServer.getMXServer().getMboSet("ISDEVICE", MXServer.getMXServer().getSystemUserInfo()); //NOI18N
			// A missing device is tolerated: receipts are then recorded with device id 0.
			MboRemote device = session.getDevice(deviceSet);
			StringReader sr = new StringReader(confirmPushReceiptXml);

			InformerObjectSerializer ios = InformerObjectSerializer.getInstance();
			ConfirmPushReceipts receipts = (ConfirmPushReceipts) ios.deserialize(sr);

			// An absent or empty receipt list ends the call without recording anything.
			if (receipts.getReceipts() == null || receipts.getReceipts().isEmpty()) {
				return;
			}

			for (ConfirmPushReceipt r : receipts.getReceipts()) {
				InformerTracking.pushConfirm(r.getTrackingId(), r.getReceiptDate(), sessionKey, device != null ? device.getUniqueIDValue() : 0);
			}
		} catch (RemoteException re) {
			throw new NotifyFault(re);
		} catch (MXException mxe) {
			throw new NotifyFault(mxe);
		} catch (JAXBException jaxbe) {
			throw new NotifyFault(jaxbe);
		} catch (XMLStreamException xmlse) {
			throw new NotifyFault(xmlse);
		} finally {
			NotifyUtil.closeAndCleanup(deviceSet);
		}
	}

	/**
	 * Replaces the device's attributes for the profile with the attributes sent in from the client. If the client sends no attributes, nothing is changed. It is
	 * expected that the client always send up all desired attributes and not just the changed ones.
	 */
	@WebMethod(action = "setDeviceAttributes", operationName = "setDeviceAttributes")
	public void setDeviceAttributes(String sessionKey, String deviceAttributesXML, UserInfo maxUserInfo) throws NotifyFault {
		SessionInfo session = SessionManager.getValidNotifySession(sessionKey, maxUserInfo);
		MboSetRemote deviceAttributeSet = null;
		MboSetRemote deviceSet = null;

		try {
			deviceSet = MXServer.getMXServer().getMboSet("ISDEVICE", MXServer.getMXServer().getSystemUserInfo()); //NOI18N
			MboRemote device = session.getDevice(deviceSet);

			// A missing device only logs a warning and returns, so the client receives no error
			// for the dropped attributes.
			if (device == null) {
				NotifyConstants.INFORMER_LOGGER.warn("Unable to record device attributes because device for serial number " + session.getDeviceSerialNumber() + //NOI18N
						" and user " + session.getUserId() + " cannot be found."); //NOI18N
				return;
			}

			StringReader sr = new StringReader(deviceAttributesXML);

			InformerObjectSerializer ios = InformerObjectSerializer.getInstance();
			DeviceAttributes attributes = (DeviceAttributes) ios.deserialize(sr);

			String profileName = attributes.getProfile();
			// The profile comes from inside the XML, not from a parameter, so it is validated
			// against the session here before it selects which attributes to replace.
			if (isNullOrEmpty(profileName)) {
				throw new NotifyFault(new MXApplicationException("informer", "notificationRequired")); //NOI18N
			}

			if (!session.isValidForProfile(profileName)) {
				throw new NotifyFault("[informer:unauthorizedSession]");
			}

			// With no attributes sent, the method returns before deleting, so the existing
			// attributes stay as they are.
			if (attributes.getProfile() == null || attributes.getAttributes() == null || attributes.getAttributes().isEmpty()) {
				return;
			}

			SqlFormat sqlf = new SqlFormat("deviceid = :1 and notifynum = :2"); //NOI18N
			sqlf.setLong(1, device.getUniqueIDValue());
			sqlf.setObject(2, "ISNOTIFY", "NOTIFYNUM", attributes.getProfile());
			//check to see if there are some attribute already, if there are, delete them.
			deviceAttributeSet = MXServer.getMXServer().getMboSet("ISDEVICEATTRIBUTE", MXServer.getMXServer().getSystemUserInfo());
			deviceAttributeSet.setWhere(sqlf.format());
			deviceAttributeSet.reset();
			// All existing rows for this device and profile are marked for deletion; the first
			// save in the loop below commits those deletions along with the first new row.
			deviceAttributeSet.deleteAll();

			ArrayList<com.vallezo.maximo.notify.xml.DeviceAttribute> attrs = attributes.getAttributes();
			for (com.vallezo.maximo.notify.xml.DeviceAttribute attr : attrs) {
				MboRemote deviceAttribute = deviceAttributeSet.add();
				deviceAttribute.setValue("ATTRIBUTE", attr.getAttribute()); //NOI18N
				deviceAttribute.setValue("VALUE", attr.getValue()); //NOI18N
				deviceAttribute.setValue("NOTIFYNUM", attributes.getProfile()); //NOI18N
				deviceAttribute.setValue("DEVICEID", device.getUniqueIDValue()); //NOI18N
				// Saving inside the loop commits after each attribute, so a failure part-way
				// leaves the earlier attributes stored.
				deviceAttributeSet.save();
			}

		} catch (NotifyFault e) {
			throw e;
		} catch (RemoteException re) {
			throw new NotifyFault(re);
		} catch (MXException mxe) {
			throw new NotifyFault(mxe);
		} catch (JAXBException jaxbe) {
			throw new NotifyFault(jaxbe);
		} catch (XMLStreamException xmlse) {
			throw new NotifyFault(xmlse);
		} finally {
			NotifyUtil.closeAndCleanup(deviceSet);
			NotifyUtil.closeAndCleanup(deviceAttributeSet);
		}
	}

	/**
	 * Fetches ONLY those resources that are available (version only). No data is provided
	 */
	@WebMethod(action = "getAvailableResources", operationName = "getAvailableResources")
	public String getAvailableResources(String sessionKey, String profile, UserInfo maxUserInfo) throws NotifyFault {
		if (isNullOrEmpty(profile)) {
			throw new NotifyFault(new MXApplicationException("informer", "notificationRequired")); //NOI18N
		}

		SessionInfo session = SessionManager.getValidNotifySessionForProfile(sessionKey, profile, maxUserInfo);
		MboSetRemote resourcesSet = null;

		try {
			resourcesSet = MXServer.getMXServer().getMboSet("ISNOTIFYRESOURCE", MXServer.getMXServer().getSystemUserInfo()); //NOI18N
			// The NOT EXISTS clause keeps, for each resource name and language, only the row with
			// no higher version in the same profile. Example: rows logo/EN version 1, logo/EN
			// version 3 and logo/FR version 2 yield logo/EN 3 and logo/FR 2.
			SqlFormat sqlf = new SqlFormat("notifyid in (select notifyid from isnotify where notifynum = :1) " + //NOI18N
					" AND NOT EXISTS (SELECT * FROM isnotifyresource r WHERE r.NOTIFYID = isnotifyresource.notifyid AND r.name = isnotifyresource.name AND r.langcode = isnotifyresource.langcode AND r.version > isnotifyresource.version)"); //NOI18N
			sqlf.setObject(1, "ISNOTIFY", "NOTIFYNUM", profile); //NOI18N
			resourcesSet.setWhere(sqlf.format());
			resourcesSet.reset();

			MboRemote r = null;
			ProfileResourceList prl = new ProfileResourceList();
			// The set is drained from the front: each row is added to the list and then removed,
			// so getMbo(0) keeps returning the next row until none remain.
			while ((r = resourcesSet.getMbo(0)) != null) {
				prl.addResource(r);
				resourcesSet.remove(0);
			}

			InformerObjectSerializer ios = InformerObjectSerializer.getInstance();
			String data = ios.serialize(prl, InformerObjectSerializer.MARSHAL_PPRINT);
			data = compressMessage(data, session);

			return data;
		} catch (RemoteException re) {
			throw new NotifyFault(re);
		} catch (MXException mxe) {
			throw new NotifyFault(mxe);
		} catch (JAXBException jaxbe) {
			throw new NotifyFault(jaxbe);
		} finally {
			NotifyUtil.closeAndCleanup(resourcesSet);
		}
	}

	@WebMethod(action = "getResource", operationName = "getResource")
	public String getResource(String sessionKey, String profile, String resourceName, String langCode, int version, int offset, int length, UserInfo maxUserInfo)
			throws NotifyFault {
		if (isNullOrEmpty(profile)) {
			throw new NotifyFault(new MXApplicationException("informer", "notificationRequired")); //NOI18N
		}

		SessionInfo session = SessionManager.getValidNotifySessionForProfile(sessionKey, profile, maxUserInfo);
		MboSetRemote resourceSet = null;

		try {
			resourceSet = MXServer.getMXServer().getMboSet("ISNOTIFYRESOURCE", MXServer.getMXServer().getSystemUserInfo()); //NOI18N
			// Fetches one exact version and language of the named resource; an unknown combination
			// raises invalidProfileResource naming the profile, resource and version.
			SqlFormat sqlf = new SqlFormat("notifyid = (select notifyid from isnotify where notifynum = :1) and name = :2 and version = :3 and langCode = :4"); //NOI18N
			sqlf.setObject(1, "ISNOTIFY", "NOTIFYNUM", profile); //NOI18N
			sqlf.setObject(2, "ISNOTIFYRESOURCE", "NAME", resourceName); //NOI18N
			sqlf.setInt(3, version);
			sqlf.setObject(4, "LANGUAGE", "MAXLANGCODE", langCode); //NOI18N
			resourceSet.setWhere(sqlf.format());

			if (resourceSet.isEmpty()) {
				String[] args = { profile, resourceName, String.valueOf(version) };
				throw new NotifyFault(new MXApplicationException("informer", "invalidProfileResource", args)); //NOI18N
			} else {
				NotifyResourceRemote r = (NotifyResourceRemote) resourceSet.getMbo(0);
				// The resource stays tied to this session while its chunks are read and is untied
				// once the last chunk, or nothing, is returned.
				r.addToSession(sessionKey);

				// Return the requested fragment of the resource data
				String data = r.getString("DATA");
				// Returns the slice of the Base64-decoded data that starts at offset, with at most
				// length bytes. Example with 10 bytes: offset 4 and length 4 return bytes 4 to 7,
				// and since 4 + 4 is not 10 the resource stays on the session; offset 8 and length
				// 4 read only 2 bytes, the array is trimmed to 2, and 8 + 2 equals 10, so the
				// resource is removed.
				byte[] resData = Base64.decodeBase64(data);

				byte[] bytes = null;

				int bytesRead = -1;
				// An offset at or past the end returns an empty array and leaves bytesRead at -1,
				// which also removes the resource from the session below.
				if (offset < resData.length) {
					ByteArrayInputStream bais = new ByteArrayInputStream(resData);
					bais.skip(offset);

					bytes = new byte[length];
					bytesRead = bais.read(bytes);

					if (bytesRead == -1) {
						bytes = new byte[0];
					} else if (bytesRead < length) {
						byte[] trimmed = new byte[bytesRead];
						System.arraycopy(bytes, 0, trimmed, 0, bytesRead);
						bytes = trimmed;
					}
				} else {
					bytes = new byte[0];
				}
				// Each chunk reports the full decoded size beside its own length, so offset plus
				// length equals the size exactly on the last chunk.
				ProfileResource pr = new ProfileResource(resData.length, offset, bytes.length, bytes);
				// Remove the resource from the session if we either can't read anything more or we have read all the data
				if (bytesRead == -1 || (offset + bytesRead) == resData.length) {
					r.removeFromSession(sessionKey);
				}

				InformerObjectSerializer ios = InformerObjectSerializer.getInstance();
				String xml = ios.serialize(pr, InformerObjectSerializer.MARSHAL_PPRINT);

				xml = compressMessage(xml, session);

				return xml;
			}
		} catch (RemoteException re) {
			throw new NotifyFault(re);
		} catch (MXException mxe) {
			throw new NotifyFault(mxe);
		} catch (IOException ioe) {
			throw new NotifyFault(ioe);
		} catch (JAXBException jaxbe) {
			throw new NotifyFault(jaxbe);
		} finally {
			NotifyUtil.closeAndCleanup(resourceSet);
		}
	}

	/**
	 * Builds one CATALOG event for each catalog subscription of the session's device that has data
	 * newer than the subscription's stored sequence, limited to catalogs of the given profiles.
	 * Returns null when the session has no serial number, the device is not found, or nothing is
	 * newer.
	 */
	private NotifyEvent[] getPendingCatalogUpdates(SessionInfo sessionInfo, List<String> profiles) throws RemoteException, MXException {
		List<NotifyEvent> result = new ArrayList<NotifyEvent>();

		if (sessionInfo.getDeviceSerialNumber() == null) {
			return null;
		}

		MboSetRemote deviceSet = null;

		try {
			// The device is read under the session user's local UserInfo and matched to the
			// session through getDevice.
			deviceSet = MXServer.getMXServer().getMboSet("ISDEVICE", NotifyUtil.getLocalUserInfo(sessionInfo.getUserId())); //NOI18N
			MboRemote device = sessionInfo.getDevice(deviceSet);

			if (device == null) {
				NotifyConstants.INFORMER_LOGGER.error("Failed to identify ISDEVICE for this ISSESSION (" + sessionInfo.getSessionKey() + ")");
				return null;
			}

			// A SqlFormat built on the device fills :deviceid from that record; the catalog
			// restriction comes from DataUtils.formNotifyIdQuery over the profile names.
			SqlFormat catalogDeviceSqlf = new SqlFormat(device, "devicekey = :deviceid and catalogid in (select catalogid from iscatalog where notifyid IN (" + //NOI18N
					DataUtils.formNotifyIdQuery(profiles) + "))"); //NOI18N

			// The catalog-device rows come from a related set of the device, so they are not
			// closed separately here.
			MboSetRemote catalogDeviceSet = device.getMboSet("$catalogdevice", "ISCATALOGDEVICE", catalogDeviceSqlf.format()); //NOI18N
			catalogDeviceSet.reset();

			for (MboRemote catalogDevice = catalogDeviceSet.moveFirst(); catalogDevice != null; catalogDevice = catalogDeviceSet.moveNext()) {
				CachedCatalog catInfo;
				try {
					// Catalog name and profile number come from the in-memory cache keyed by
					// catalog id and revision; a subscription whose catalog or revision is not
					// cached is skipped rather than failing the poll.
					catInfo = NotificationEventListenerManager.CatalogCache.getCatalogOrThrow(catalogDevice.getLong("CATALOGID"), catalogDevice.getLong("REVISION")); //NOI18N
				} catch (NoSuchCatalogException nsce) {
					continue;
				}
				// Get any catalog data with a sequence after the device's last retrieved sequence
				SqlFormat catDataSqlf;
				// Unpartitioned subscriptions look only at main records, partitioned ones at rows
				// of their own partition. Both bind :catalogid, :revision and :sequence from the
				// catalog-device row and the language from the session, so a device at sequence
				// 120 sees only rows above 120.
				if (catalogDevice.isNull("PARTITIONNAME")) { //NOI18N
					catDataSqlf = new SqlFormat(catalogDevice,
							"catalogid = :catalogid AND revision = :revision AND mainrecord = :yes AND langcode = :1 " + //NOI18N
			" AND sequence > :sequence"); //NOI18N
				} else {
					catDataSqlf = new SqlFormat(catalogDevice,
							"catalogid = :catalogid AND revision = :revision AND partitionname = :partitionname AND langcode = :1 " + //NOI18N
				" AND sequence > :sequence"); //NOI18N
				}
				catDataSqlf.setObject(1, "ISCATALOGDATA", "LANGCODE", sessionInfo.getLangCode()); //NOI18N
				MboSetRemote catalogDataSet = catalogDevice.getMboSet("$catalogdata", "ISCATALOGDATA", catDataSqlf.format()); //NOI18N
				catalogDataSet.reset();

				// Only the first row of the newer data feeds the event, giving its record id,
				// change date and sequence; there is one event per subscription however many rows
				// changed.
				if (!catalogDataSet.isEmpty()) {
					MboRemote catalogData = catalogDataSet.getMbo(0);
					NotifyEvent ne = new NotifyEvent(catInfo.catalogId,
							catInfo.catalogName,
							catalogDevice.isNull("PARTITIONNAME") ? null : catalogDevice.getString("PARTITIONNAME"), // partitionName
							catalogData.getLong("RECORDID"), // recordId
							catalogData.getDate("CHANGEDATE"), // lastUpdate
							NotificationEvent.EVENT_TYPE.CATALOG); // EVENT_TYPE //NOI18N

					ne.setSequence(catalogData.getLong("SEQUENCE"));
					ne.setNotificationName(catInfo.notifyNum); //NOI18N

					result.add(ne);
				}
			}

			// An empty result gives null, which every caller treats as nothing pending.
			if (result.size() > 0) {
				NotifyEvent[] ne = new NotifyEvent[result.size()];
				for (int i = 0; i < result.size(); i++) {
					ne[i] = result.get(i);
				}
				return ne;
			} else {
				return null;
			}
		} finally {
			NotifyUtil.closeAndCleanup(deviceSet);
		}
	}

	/**
	 * Collects, for each profile name, the user's notification rows with a sequence above the
	 * given one, so sequence 41 returns rows from 42 on; a negative sequence or no match gives
	 * null.
	 */
	private NotifyEvent[] getPendingNotifications(SessionInfo session, List<String> notificationNames, long sequence) throws RemoteException {
		if (sequence < 0) {
			return null;
		}

		String userId = session.getUserId();

		List<NotifyEvent> events = new ArrayList();
		try {

			MXServer mxServer = MXServer.getMXServer();
			UserInfo userInfo = mxServer.getSystemUserInfo();

			// One set is reused: each profile rewrites the where clause and reset re-queries,
			// while the DISCARDABLE flag suits this single forward pass over the rows.
			MboSetRemote userNotificationsSet = mxServer.getMboSet("ISUSERNOTIFICATION", userInfo);
			try {
				for (String notificationName : notificationNames) {
					SqlFormat whereClause = new SqlFormat(" userid = :1 " +
							" AND notifyid = (SELECT notifyid FROM isnotify WHERE notifynum = :2) " +
							" AND sequence > :3 ");
					whereClause.setObject(1, "ISUSERNOTIFICATION", "USERID", userId);
					whereClause.setObject(2, "ISNOTIFY", "NOTIFYNUM", notificationName);
					whereClause.setLong(3, sequence);
					userNotificationsSet.setWhere(whereClause.format());
					userNotificationsSet.setFlag(MboConstants.DISCARDABLE, true);
					userNotificationsSet.reset();

					for (MboRemote userNotification = userNotificationsSet.moveFirst(); userNotification != null; userNotification = userNotificationsSet
							.moveNext()) {
						NotifyEvent ne = new NotifyEvent(userNotification.getUniqueIDValue(), // id
								userNotification.getLong("RECORDID"), // recordId
								userNotification.getString("OBJECTNAME"), //NOI18N objectName
								userNotification.getString("NOTIFY.NOTIFYNUM"), //NOI18N notificationName
								userNotification.getDate("LASTUPDATE"), //NOI18N lastUpdate
								userNotification.getBoolean("ACTIVE"), //NOI18N active
								NotificationEvent.EVENT_TYPE.NOTIFICATION, // type
								userNotification.getLong("SEQUENCE")); //NOI18N

						events.add(ne);
					}
				}
			} finally {
				NotifyUtil.closeAndCleanup(userNotificationsSet);
			}
		} catch (MXException e) {
			NotifyConstants.INFORMER_LOGGER.error(e);
			throw new NotifyFault(e);
		}
		return events.isEmpty() ? null : events.toArray(new NotifyEvent[events.size()]);
	}

	/**
	 * Gets any device specific outstanding server requests. This does not include notification specific requests such as MBO change requests, but instead only
	 * log, screen shot or instrumentation requests
	 */
	private NotifyEvent[] getPendingServerRequests(SessionInfo session) throws RemoteException {
		MboSetRemote deviceSet = null;

		try {
			deviceSet = MXServer.getMXServer().getMboSet("ISDEVICE", NotifyUtil.getLocalUserInfo(session.getUserId())); //NOI18N
			MboRemote device = session.getDevice(deviceSet);

			if (device == null) {
				return null;
			} else {
				NotifyEvent instrumentEvent = null;
				// The instrumentation flag is cleared and saved as soon as it is seen; the event
				// built here is returned only together with at least one log or screenshot event.
				if (device.getBoolean("INSTRUMENTREQPENDING")) { //NOI18N
					instrumentEvent = new NotifyEvent();
					instrumentEvent.setType(NotificationEvent.EVENT_TYPE.INSTRUMENTATION);
					device.setValue("INSTRUMENTREQPENDING", false); //NOI18N
					deviceSet.save();
				}

				// Profiles arrive as one '|'-separated string and blank pieces are dropped, so
				// A||B| gives A and B.
				String[] profiles = session.getProfiles().split("\\|");
				List<String> promptProfiles = new ArrayList<String>();
				for (String profile : profiles) {
					if (profile.trim().length() > 0) {
						promptProfiles.add(profile);
					}
				}

				// Selects pending requests of the device that are not already stamped with this
				// session and that match its profiles, the latter condition built by
				// formSafeInClause.
				SqlFormat sqlf = new SqlFormat("deviceid = :1 and status = 'PENDING' and (sessionid != :2 or sessionid is null) and " + //NOI18N
						DataUtils.formSafeInClause("profiles", "ISDEVICELOG", "PROFILES", promptProfiles));
				sqlf.setLong(1, device.getLong("DEVICEID")); //NOI18N
				sqlf.setObject(2, "ISDEVICELOG", "SESSIONID", session.getSessionKey()); //NOI18N

				// The log rows come from a related set of the device, which the device-set save
				// below persists.
				MboSetRemote deviceLogSet = device.getMboSet("$isdevicelog", "ISDEVICELOG", sqlf.format());
				deviceLogSet.reset();

				List<NotifyEvent> events = new ArrayList<NotifyEvent>();
				for (MboRemote deviceLog = deviceLogSet.moveFirst(); deviceLog != null; deviceLog = deviceLogSet.moveNext()) {
					if ("LOG".equals(deviceLog.getString("TYPE"))) {
						NotifyEvent ne = new NotifyEvent();
						ne.setType(NotificationEvent.EVENT_TYPE.LOG);
						ne.setRecordId(deviceLog.getUniqueIDValue());
						events.add(ne);
					} else if ("SCREENSHOT".equals(deviceLog.getString("TYPE"))) { //NOI18N
						NotifyEvent ne = new NotifyEvent();
						ne.setType(NotificationEvent.EVENT_TYPE.SCREENSHOT);
						ne.setRecordId(deviceLog.getUniqueIDValue());
						events.add(ne);
					}
					// Each row, whatever its type, is confirmed and stamped with this session key,
					// which the sessionid condition above then excludes on the next poll of the
					// same session.
					deviceLog.setValue("CONFIRMED", true); //NOI18N
					deviceLog.setValue("SESSIONID", session.getSessionKey()); //NOI18N
				}

				if (events.size() > 0) {
					if (instrumentEvent != null) {
						events.add(instrumentEvent);
					}
					// Saving the device set persists the changes made through the device's related
					// log set.
					deviceSet.save();
					return events.toArray(new NotifyEvent[events.size()]);
				} else {
					return null;
				}
			}

		} catch (MXException mxe) {
			NotifyConstants.INFORMER_LOGGER.error(mxe);
			throw new NotifyFault(mxe);
		} finally {
			NotifyUtil.closeAndCleanup(deviceSet);
		}
	}

	@WebMethod(action = "refresh", operationName = "refresh")
	public String refreshNotifications(String profile, String sessionKey, UserInfo maxUserInfo) throws NotifyFault {
		if (isNullOrEmpty(profile)) {
			throw new NotifyFault(new MXApplicationException("informer", "notificationRequired")); //NOI18N
		}

		SessionInfo session = SessionManager.getValidNotifySessionForProfile(sessionKey, profile, maxUserInfo);
		String userId = session.getUserId();
		MboSetRemote set = null;
		try {
			set = MXServer.getMXServer().getMboSet("ISNOTIFY", MXServer.getMXServer().getSystemUserInfo()); //NOI18N

			SqlFormat sqlf = new SqlFormat("notifynum = :1 and active = :2"); //NOI18N
			sqlf.setObject(1, "ISNOTIFY", "NOTIFYNUM", profile);
			sqlf.setBoolean(2, true);
			set.setWhere(sqlf.format());

			if (set.isEmpty()) {
				return null;
			} else {
				// Calls refreshNotifications on the active profile for the session user, then
				// answers with that user's active notification ids from getNotificationIds; an
				// inactive or unknown profile gives null.
				NotifyRemote notify = (NotifyRemote) set.getMbo(0);
				notify.refreshNotifications(userId);
				return compressMessage(getNotificationIds(profile, sessionKey, maxUserInfo), session);
			}

		} catch (NotifyFault nf) {
			throw nf;

		} catch (RemoteException re) {
			NotifyConstants.INFORMER_LOGGER.error(re);
			throw new NotifyFault(new MXApplicationException("informer", "remoteError", re)); //NOI18N
		} catch (MXException mxe) {
			throw new NotifyFault(mxe);
		} finally {
			NotifyUtil.closeAndCleanup(set);
		}
	}

	@Override
	@WebMethod(action = "getCatalog", operationName = "getCatalog")
	public String getCatalog(String sessionKey, String profile, String catalogName, long deviceId, int count, long sequence, UserInfo maxUserInfo)
			throws NotifyFault {
		if (isNullOrEmpty(profile)) {
			throw new NotifyFault(new MXApplicationException("informer", "notificationRequired")); //NOI18N
		}
		if (isNullOrEmpty(catalogName)) {
			throw new NotifyFault(new MXApplicationException("informer", "catalogRequired")); //NOI18N
		}

		SessionInfo session = SessionManager.getValidNotifySessionForProfile(sessionKey, profile, maxUserInfo);

		try {
			// getCatalog is getCatalogForLanguage with the session's language, which
			// getLangCodeForSession guarantees to be non-blank or a fault.
			String langCode = getLangCodeForSession(session);
			return getCatalogForLanguage(sessionKey, profile, catalogName, deviceId, count, sequence, langCode, maxUserInfo);
		} catch (NotifyFault nf) {
			throw nf;
		} catch (RemoteException re) {
			throw new NotifyFault(new MXApplicationException("informer", "remoteError", re)); //NOI18N
		} catch (MXException e) {
			throw new NotifyFault(e);
		}
	}

	@WebMethod(action = "getCatalogForLanguage", operationName = "getCatalogForLanguage")
	public String getCatalogForLanguage(String sessionKey, String profile, String catalogName, long deviceId, int count, long sequence, String langCode,
			UserInfo maxUserInfo) throws NotifyFault {
		if (isNullOrEmpty(profile)) {
			throw new NotifyFault(new MXApplicationException("informer", "notificationRequired")); //NOI18N
		}
		if (isNullOrEmpty(catalogName)) {
			throw new NotifyFault(new MXApplicationException("informer", "catalogRequired")); //NOI18N
		}

		try {
			// Validation is repeated here because getCatalogForLanguage is also published on its
			// own.
			SessionInfo session = SessionManager.getValidNotifySessionForProfile(sessionKey, profile, maxUserInfo);
			// A null payload from GetCatalogRequest is returned as null without compression.
			String responsePayload = (new GetCatalogRequest(profile, catalogName, deviceId, count, sequence, langCode, session)).invoke();

			if (responsePayload != null) {
				responsePayload = compressMessage(responsePayload, session);
			}
			return responsePayload;
		} catch (NotifyFault nf) {
			throw nf;
		} catch (RemoteException re) {
			throw new NotifyFault(new MXApplicationException("informer", "remoteError", re)); //NOI18N
		} catch (SQLException sqle) {
			NotifyConstants.INFORMER_LOGGER.error(sqle);
			throw new NotifyFault(sqle); //NOI18N
		} catch (MXException e) {
			NotifyConstants.INFORMER_LOGGER.error(e);
			throw new NotifyFault(e);
		}
	}

	@WebMethod(action = "getCatalogBaseline", operationName = "getCatalogBaseline")
	public String getCatalogBaseline(String sessionKey, String profile, String catalogName, long revision, String langCode, String partitionName, UserInfo maxUserInfo)
			throws NotifyFault {
		// Both published names share one implementation; the ForLanguage variant differs only in
		// its operation name, and the two delta operations below follow the same pattern.
		return getCatalogBaselineInternal(sessionKey, profile, catalogName, revision, langCode, partitionName, maxUserInfo);
	}

	@WebMethod(action = "getCatalogBaselineForLanguage", operationName = "getCatalogBaselineForLanguage")
	public String getCatalogBaselineForLanguage(String sessionKey, String profile, String catalogName, long revision, String langCode, String partitionName, UserInfo maxUserInfo)
			throws NotifyFault {
		return getCatalogBaselineInternal(sessionKey, profile, catalogName, revision, langCode, partitionName, maxUserInfo);
	}

	private String getCatalogBaselineInternal(String sessionKey, String profile, String catalogName, long revision, String langCode, String partitionName,
			UserInfo maxUserInfo) throws NotifyFault {
		if (isNullOrEmpty(profile)) {
			throw new NotifyFault(new MXApplicationException("informer", "notificationRequired")); //NOI18N
		}
		if (isNullOrEmpty(catalogName)) {
			throw new NotifyFault(new MXApplicationException("informer", "catalogRequired")); //NOI18N
		}

		// A blank partition name such as a few spaces becomes null before CatalogPreloadRequest
		// sees it.
		if (partitionName != null && (partitionName.isEmpty() || partitionName.trim().isEmpty())) {
			partitionName = null;
		}

		try {
			SessionInfo session = SessionManager.getValidNotifySessionForProfile(sessionKey, profile, maxUserInfo);

			// A blank language falls back to the session's, and from there to the server base
			// language.
			if (isNullOrEmpty(langCode)) {
				langCode = getLangCodeForSession(session);
			}

			String responsePayload = (new CatalogPreloadRequest(profile, catalogName, revision, partitionName, langCode, session)).invoke();
			if (responsePayload != null) {
				responsePayload = compressMessage(responsePayload, session);
			}

			return responsePayload;
		} catch (RemoteException re) {
			NotifyConstants.INFORMER_LOGGER.error(re);
			throw new NotifyFault(new MXApplicationException("informer", "remoteError", re)); //NOI18N
		} catch (SQLException sqle) {
			NotifyConstants.INFORMER_LOGGER.error(sqle);
			throw new NotifyFault(sqle); //NOI18N
		} catch (MXException mxe) {
			NotifyConstants.INFORMER_LOGGER.error(mxe);
			throw new NotifyFault(mxe);
		} catch (RuntimeException e) {
			// Runtime exceptions are wrapped too, so checked and unchecked failures alike reach
			// the client as NotifyFault.
			NotifyConstants.INFORMER_LOGGER.error(e);
			throw new NotifyFault(e);
		}
	}

	@WebMethod(action = "getCatalogDeltas", operationName = "getCatalogDeltas")
	public String getCatalogDeltas(String sessionKey, String profile, String catalogName, long deviceId, int count, long sequence, String langCode, String partitionName, UserInfo maxUserInfo)
			throws NotifyFault {
		return getCatalogDeltasInternal(sessionKey, profile, catalogName, deviceId, count, sequence, langCode, partitionName, maxUserInfo);
	}

	@WebMethod(action = "getCatalogDeltasForLanguage", operationName = "getCatalogDeltasForLanguage") 
	public String getCatalogDeltasForLanguage(String sessionKey, String profile, String catalogName, long deviceId, int count, long sequence, String langCode, String partitionName, UserInfo maxUserInfo)
			throws NotifyFault {
		return getCatalogDeltasInternal(sessionKey, profile, catalogName, deviceId, count, sequence, langCode, partitionName, maxUserInfo);
	}

	private String getCatalogDeltasInternal(String sessionKey, String profile, String catalogName, long deviceId, int count, long sequence, String langCode, String partitionName, UserInfo maxUserInfo)
			throws NotifyFault {
		if (isNullOrEmpty(profile)) {
			throw new NotifyFault(new MXApplicationException("informer", "notificationRequired")); //NOI18N
		}
		if (isNullOrEmpty(catalogName)) {
			throw new NotifyFault(new MXApplicationException("informer", "catalogRequired")); //NOI18N
		}

		if (partitionName != null && (partitionName.isEmpty() || partitionName.trim().isEmpty())) {
			partitionName = null;
		}

		try {
			SessionInfo session = SessionManager.getValidNotifySessionForProfile(sessionKey, profile, maxUserInfo);

			if (isNullOrEmpty(langCode)) {
				langCode = getLangCodeForSession(session);
			}

			// CatalogDeltaRequest receives deviceId, count and sequence as the client sent them,
			// with partition and language already normalised above.
			String responsePayload = (new CatalogDeltaRequest(profile, catalogName, partitionName, deviceId, count, sequence, langCode, session)).invoke();

			if (responsePayload != null) {
				responsePayload = compressMessage(responsePayload, session);
			}

			return responsePayload;
		} catch (RemoteException re) {
			NotifyConstants.INFORMER_LOGGER.error(re);
			throw new NotifyFault(new MXApplicationException("informer", "remoteError", re)); //NOI18N
		} catch (SQLException sqle) {
			NotifyConstants.INFORMER_LOGGER.error(sqle);
			throw new NotifyFault(sqle); //NOI18N
		} catch (MXException mxe) {
			NotifyConstants.INFORMER_LOGGER.error(mxe);
			throw new NotifyFault(mxe);
		} catch (RuntimeException e) {
			NotifyConstants.INFORMER_LOGGER.error(e);
			throw new NotifyFault(e);
		}
	}

	@WebMethod(action = "getNotificationIds", operationName = "getNotificationIds")
	public String getNotificationIds(String profile, String sessionKey, UserInfo maxUserInfo) throws NotifyFault {
		if (isNullOrEmpty(profile)) {
			throw new NotifyFault(new MXApplicationException("informer", "notificationRequired")); //NOI18N
		}

		// Walks three levels: the active profile record, the session user's membership row under
		// NOTIFYUSER, then that membership's active USERNOTIFICATION rows; a missing profile or
		// membership gives null.
		SessionInfo session = SessionManager.getValidNotifySessionForProfile(sessionKey, profile, maxUserInfo);
		String userId = session.getUserId();
		MboSetRemote set = null;
		try {
			set = MXServer.getMXServer().getMboSet("ISNOTIFY", NotifyUtil.getLocalUserInfo(userId)); //NOI18N
			SqlFormat sqlf = new SqlFormat("notifynum = :1 and active = :2"); //NOI18N
			sqlf.setObject(1, "ISNOTIFY", "NOTIFYNUM", profile);
			sqlf.setBoolean(2, true); //NOI18N
			set.setWhere(sqlf.format());

			if (set.isEmpty()) {
				return null;
			} else {
				MboSetRemote nuSet = set.getMbo(0).getMboSet("NOTIFYUSER"); //NOI18N
				sqlf = new SqlFormat("userid = :1");
				sqlf.setObject(1, "ISNOTIFYUSER", "USERID", userId);
				nuSet.setWhere(sqlf.format());
				if (nuSet.isEmpty()) {
					return null;
				} else {
					MboSetRemote nSet = nuSet.getMbo(0).getMboSet("USERNOTIFICATION"); //NOI18N
					sqlf = new SqlFormat("active = :1"); //NOI18N
					sqlf.setBoolean(1, true); //NOI18N
					nSet.setWhere(sqlf.format());
					nSet.reset();

					return compressMessage(NotifyXMLUtils.getNotificationIds(nSet), session);
				}
			}

		} catch (NotifyFault nf) {
			throw nf;
		} catch (RemoteException re) {
			NotifyConstants.INFORMER_LOGGER.error(re);
			throw new NotifyFault(new MXApplicationException("informer", "remoteError", re)); //NOI18N
		} catch (MXException mxe) {
			NotifyConstants.INFORMER_LOGGER.error(mxe);
			throw new NotifyFault(mxe);
		} finally {
			NotifyUtil.closeAndCleanup(set);
		}
	}

	@WebMethod(action = "getNotificationDefinitions", operationName = "getNotificationDefinitions")
	public String getNotificationDefinitions(String sessionKey, UserInfo maxUserInfo) throws NotifyFault {
		SessionInfo session = SessionManager.getValidNotifySession(sessionKey, maxUserInfo);
		String userId = session.getUserId();
		MboSetRemote set = null;
		try {
			set = MXServer.getMXServer().getMboSet("ISNOTIFYUSER", MXServer.getMXServer().getSystemUserInfo()); //NOI18N

			// Definitions are limited to the profiles the session holds and to memberships of the
			// session user; a session with no profiles gets null without a query.
			List<String> profiles = session.getProfilesAsList();
			if (profiles.isEmpty()) {
				return null;
			}

			SqlFormat sqlf = new SqlFormat("userid = :1 and notifyid in (" + DataUtils.formNotifyIdQuery(profiles) + ")"); //NOI18N
			sqlf.setObject(1, "ISNOTIFYUSER", "USERID", userId); //NOI18N
			set.setWhere(sqlf.format());
			if (set.isEmpty()) {
				return null;
			} else {
				return compressMessage(NotifyXMLUtils.getNotificationDefinitions(set), session);
			}

		} catch (NotifyFault nf) {
			throw nf;
		} catch (RemoteException re) {
			NotifyConstants.INFORMER_LOGGER.error(re);
			throw new NotifyFault(new MXApplicationException("informer", "remoteError", re)); //NOI18N
		} catch (MXException mxe) {
			NotifyConstants.INFORMER_LOGGER.error(mxe);
			throw new NotifyFault(mxe);
		} finally {
			NotifyUtil.closeAndCleanup(set);
		}
	}

	@WebMethod(action = "getRelease", operationName = "getRelease")
	public String getRelease() {
		return NotifyUtil.getRelease();
	}

	@WebMethod(action = "getNotificationMetaData", operationName = "getNotificationMetaData")
	public String getNotificationMetaData(String sessionKey, String profile, UserInfo maxUserInfo) throws NotifyFault {
		if (isNullOrEmpty(profile)) {
			throw new NotifyFault(new MXApplicationException("informer", "notificationRequired")); //NOI18N
		}

		SessionInfo session = SessionManager.getValidNotifySessionForProfile(sessionKey, profile, maxUserInfo);

		MboSetRemote set = null;
		try {
			set = MXServer.getMXServer().getMboSet("ISNOTIFY", MXServer.getMXServer().getSystemUserInfo()); //NOI18N
			SqlFormat sqlf = new SqlFormat("notifynum = :1"); //NOI18N
			sqlf.setObject(1, "ISNOTIFY", "NOTIFYNUM", profile);
			set.setWhere(sqlf.format());
			if (set.isEmpty()) {
				return null;
			} else {
				NotifyRemote notify = (NotifyRemote) set.getMbo(0);
				// Metadata comes from the profile record whether or not it is active, since this
				// query has no active condition.
				return compressMessage(notify.getMetaData(), session);
			}
		} catch (NotifyFault nf) {
			throw nf;
		} catch (RemoteException re) {
			NotifyConstants.INFORMER_LOGGER.error(re);
			throw new NotifyFault(new MXApplicationException("informer", "remoteError", re)); //NOI18N
		} catch (MXException mxe) {
			NotifyConstants.INFORMER_LOGGER.error(mxe);
			throw new NotifyFault(mxe);
		} finally {
			NotifyUtil.closeAndCleanup(set);
		}
	}

	@WebMethod(action = "setPushOptions", operationName = "setPushOptions")
	public void setPushOptions(String sessionKey, String deviceId, String appName, boolean playSound, boolean displayMessage, boolean displayBadge) throws NotifyFault {
		// Keeps the published operation in place; it logs a warning and ignores all of its
		// arguments.
		LOGGER.warn("Method 'setPushOptions' is deprecated"); //NOI18N
	}

	@WebMethod(action = "registerDeviceForPush", operationName = "registerDeviceForPush")
	public void registerDeviceForPush(String sessionKey, String deviceId, String appName, String token, UserInfo maxUserInfo) throws NotifyFault {
		SessionInfo session = SessionManager.getValidNotifySession(sessionKey, maxUserInfo);
		// A blank device id falls back to the session's device serial number.
		if (deviceId == null || deviceId.trim().length() == 0) {
			deviceId = session.getDeviceSerialNumber();
		}

		MboSetRemote regSet = null;

		try {
			(new PushRegisterRequest(session, deviceId, appName, token)).invoke();
		} catch (Exception e) {
			NotifyConstants.INFORMER_LOGGER.error(e);
			// Any exception from the push registration is logged and converted through
			// NotifyFault.from.
			throw NotifyFault.from(e);
		}
	}

	@WebMethod(action = "unregisterDevice", operationName = "unregisterDevice")
	public void unregisterDeviceForPush(String sessionKey, String deviceToken, String appName, UserInfo maxUserInfo) throws NotifyFault {
		SessionInfo session = SessionManager.getValidNotifySession(sessionKey, maxUserInfo);

		MboSetRemote regSet = null;

		try {
			// Finds push registrations by application name; for each one whose profile the session
			// is valid for, push devices carrying the given token are deleted, while registrations
			// of other profiles are skipped with a debug message.
			regSet = MXServer.getMXServer().getMboSet("ISPUSHREG", MXServer.getMXServer().getSystemUserInfo()); //NOI18N
			SqlFormat sqlf = new SqlFormat("appname = :1"); //NOI18N
			sqlf.setObject(1, "ISPUSHREG", "APPNAME", appName); //NOI18N
			regSet.setWhere(sqlf.format());
			regSet.reset();

			if (regSet.isEmpty()) {
				return;
			} else {

				for (MboRemote reg = regSet.moveFirst(); reg != null; reg = regSet.moveNext()) {
					String notificationName = reg.getString("NOTIFY.NOTIFYNUM"); //NOI18N
					if (session.isValidForProfile(notificationName)) {
						MboSetRemote deviceSet = null;
						try {
							deviceSet = MXServer.getMXServer().getMboSet("ISPUSHDEVICE", MXServer.getMXServer().getSystemUserInfo()); //NOI18N
							sqlf = new SqlFormat("pushregid = :1"); //NOI18N
							sqlf.setLong(1, reg.getUniqueIDValue()); //NOI18N
							deviceSet.setWhere(sqlf.format());
							deviceSet.reset();

							if (deviceSet.isEmpty()) {
								continue;
							} else {
								ArrayList<Long> deviceIds = new ArrayList<Long>();
								MboRemote device = null;
								// The devices are scanned by draining the set from the front while
								// collecting matching unique ids; because the scan empties the
								// set, it is reset with no where clause before each delete by
								// unique id.
								while ((device = deviceSet.getMbo(0)) != null) {
									// A null TOKEN never matches, and the token comparison is
									// case-sensitive.
									if (!device.isNull("TOKEN") && device.getString("TOKEN").equals(deviceToken)) { //NOI18N
										deviceIds.add(device.getUniqueIDValue());
									}
									deviceSet.remove(0);
								}

								for (Long uid : deviceIds) {
									deviceSet.setWhere("");
									deviceSet.reset();
									MboRemote mbo = deviceSet.getMboForUniqueId(uid);
									if (mbo != null) {
										mbo.delete();
										deviceSet.save();
									}
								}
							}

						} finally {
							NotifyUtil.closeAndCleanup(deviceSet);
						}
					} else {
						if (NotifyConstants.INFORMER_LOGGER.isDebugEnabled()) {
							NotifyConstants.INFORMER_LOGGER.debug("Skipping push deregistration for appName + " + appName + ", profile " + notificationName + //NOI18N
									". Session " + sessionKey + " is not authorized for this profile"); //NOI18N
						}
					}
				}
			}
		} catch (NotifyFault nf) {
			throw nf;
		} catch (RemoteException re) {
			NotifyConstants.INFORMER_LOGGER.error(re);
			throw new NotifyFault(re);
		} catch (MXException mxe) {
			NotifyConstants.INFORMER_LOGGER.error(mxe);
			throw new NotifyFault(mxe);
		} finally {
			NotifyUtil.closeAndCleanup(regSet);
		}
	}

	@Override
	@WebMethod(action = "sendFile", operationName = "sendFile")
	public String sendFile(String sessionKey, long userNotificationId, String fileData, String fileId, String docType, String filename, String description,
			boolean complete, boolean isCompressed, UserInfo maxUserInfo) throws NotifyFault {
		SessionInfo session = SessionManager.getValidNotifySession(sessionKey, maxUserInfo);
		MboSetRemote userNotificationSet = null;
		MboSetRemote set = null;
		FileFragmentRemote mbo = null;

		// Only the last path element is kept, so ../docs/report.pdf becomes report.pdf and the
		// stored name carries no directories.
		filename = filename == null ? null : sanitizeFileName(filename);
		try {

			UserInfo userInfo = NotifyUtil.getLocalUserInfo(session.getUserId());
			set = MXServer.getMXServer().getMboSet("ISFILEFRAGMENT", userInfo); //NOI18N

			UserNotificationRemote userNotification = null;

			// A positive notification id must resolve and belong to a profile valid for the
			// session; zero or a negative id uploads without a notification.
			if (userNotificationId > 0) {
				userNotificationSet = MXServer.getMXServer().getMboSet("ISUSERNOTIFICATION", userInfo); //NOI18N
				userNotification = (UserNotificationRemote) userNotificationSet.getMboForUniqueId(userNotificationId);

				if (userNotification == null) {
					String[] args = { String.valueOf(userNotificationId) };
					throw new MXApplicationException("informer", "missingNotification", args); //NOI18N
				}
				// check that the notification is assoc to a valid profile for this session
				String notificationName = userNotification.getMboSet("NOTIFY").getMbo(0).getString("NOTIFYNUM");
				if (!session.isValidForProfile(notificationName)) {
					throw new NotifyFault("[informer:unauthorizedSession]");
				}

			}

			// Chunked upload: the first chunk comes without a fileId, is validated and gets a new
			// random UUID; later chunks send that id back and are appended to the same
			// ISFILEFRAGMENT row.
			if (fileId != null && fileId.trim().length() > 0) {
				SqlFormat sqlf = new SqlFormat("fileid = :1"); //NOI18N
				sqlf.setObject(1, "ISFILEFRAGMENT", "FILEID", fileId);
				set.setWhere(sqlf.format());
				set.reset();

				if (set.isEmpty()) {
					String[] args = { fileId };
					throw new MXApplicationException("informer", "fileIdNotFound", args); //NOI18N
				}
				mbo = (FileFragmentRemote) set.getMbo(0);
			} else {
				//validation for first chunk
				SendFileValidationManager.validateFileToReceive(session, docType, filename);

				// assume its a file being send for the first time
				fileId = UUID.randomUUID().toString();
				mbo = (FileFragmentRemote) set.add();
				mbo.setValue("FILEID", fileId); //NOI18N
				mbo.setValue("DOCTYPE", docType); //NOI18N
				mbo.setValue("DESCRIPTION", description); //NOI18N
				mbo.setValue("FILENAME", filename); //NOI18N

				if (userNotification != null) {
					mbo.setValue("OWNER", userNotification.getMainObject().getName()); //NOI18N
				}
				// Stored even without a notification, so the fragment keeps whatever id the client
				// sent.
				mbo.setValue("USERNOTIFICATIONID", userNotificationId); //NOI18N
			}

			// Each chunk is Base64-decoded first and decompressed afterwards when flagged, so
			// compression applies to the raw bytes before encoding.
			byte[] data = Base64.decodeBase64(fileData);

			// copy the fragment into either a new array or the existing one
			// if blob is empty use the initial array
			// if blob is not empty, create a new array,
			// copy existing data in it, then append the bytes from the fragment
			// then set the value of the blob with this new array
			if (isCompressed) {
				data = NotifyXMLUtils.decompressMessage(data);
			}

			// Example: an existing 300-byte blob and a 100-byte chunk give a 400-byte array with
			// the chunk at positions 300 to 399.
			if (mbo.isNull("DATA")) { //NOI18N
				mbo.setValue("DATA", data); //NOI18N
			} else {
				byte[] existingData = (byte[]) mbo.getBytes("DATA"); //NOI18N
				byte[] newData = new byte[existingData.length + data.length];
				System.arraycopy(existingData, 0, newData, 0, existingData.length);

				System.arraycopy(data, 0, newData, existingData.length, data.length);
				mbo.setValue("DATA", newData); //NOI18N
			}
			// The fragment is saved after every chunk, so each accepted chunk is persisted before
			// the call returns.
			set.save();

			if (complete) {
				// On the final chunk the assembled file is validated and turned into a document
				// record; that record's id replaces fileId in the response and the fragment row is
				// deleted.
				long docInfoUniqueIdValue = SendFileValidationManager.validateAndFinalizeReceivedFile(session, docType, filename, mbo);
				// Format without grouping characters
				NumberFormat nf = NumberFormat.getNumberInstance();
				// Grouping is off so an id such as 1234567 is returned as 1234567, not 1,234,567.
				nf.setGroupingUsed(false);

				fileId = nf.format(docInfoUniqueIdValue);

				long fragmentUid = mbo.getUniqueIDValue();
				MboUtil.deleteSingleMbo(userInfo, "ISFILEFRAGMENT", fragmentUid); //NOI18N

			}
			return fileId;

		} catch (NotifyFault nf) {
			throw nf;
		} catch (RemoteException re) {
			throw new NotifyFault(re);
		} catch (MXException mxe) {
			throw new NotifyFault(mxe);
		} catch (IOException e) {
			throw new NotifyFault(e);
		} catch(RuntimeException e) {
			// Runtime exceptions are wrapped as well, so the client receives a NotifyFault for
			// them too.
			throw new NotifyFault(e);
		} finally {
			NotifyUtil.closeAndCleanup(set);
			NotifyUtil.closeAndCleanup(userNotificationSet);
		}
	}

	@Override
	@WebMethod(action = "recordInstrumentData", operationName = "recordInstrumentData")
	public String recordInstrumentData(String sessionKey, String instrumentDataXML, boolean isCompressed, UserInfo maxUserInfo) throws NotifyFault, RemoteException {
		SessionInfo session = SessionManager.getValidNotifySession(sessionKey, maxUserInfo);
		MboSetRemote deviceSet = null;

		try {
			deviceSet = MXServer.getMXServer().getMboSet("ISDEVICE", NotifyUtil.getLocalUserInfo(session.getUserId())); //NOI18N
			DeviceRemote device = (DeviceRemote) session.getDevice(deviceSet);
			// A device is required; without one the call fails with missingDevice before the
			// payload is even decompressed.
			if (device == null) {
				throw new NotifyFault(new MXApplicationException("informer", "missingDevice")); //NOI18N
			}

			if (isCompressed) {
				instrumentDataXML = NotifyXMLUtils.decompressMessage(instrumentDataXML);
			}

			StringReader sr = new StringReader(instrumentDataXML);

			InformerObjectSerializer ios = InformerObjectSerializer.getInstance();
			InstrumentData data = (InstrumentData) ios.deserialize(sr);

			// The collector class is configurable; a blank property, or a class that cannot be
			// found, instantiated or accessed, falls back to InstrumentCollectorImpl, with the
			// reflection error logged as a warning.
			String className = MXServer.getMXServer().getProperty("informer.instrumentcollector", //NOI18N
					"com.vallezo.maximo.notify.InstrumentCollectorImpl"); //NOI18N
			if (className == null || className.trim().length() == 0) {
				className = "com.vallezo.maximo.notify.InstrumentCollectorImpl"; //NOI18N
			}

			InstrumentCollector collector = null;
			try {
				collector = (InstrumentCollector) Class.forName(className).newInstance();
			} catch (ClassNotFoundException cnfe) {
				NotifyConstants.INFORMER_LOGGER.warn(cnfe);
			} catch (InstantiationException ie) {
				NotifyConstants.INFORMER_LOGGER.warn(ie);
			} catch (IllegalAccessException iae) {
				NotifyConstants.INFORMER_LOGGER.warn(iae);
			}

			if (collector == null) {
				collector = new InstrumentCollectorImpl();
			}

			String retVal = collector.recordInstrumentData(device, data);

			// Both flags are cleared after recording, which lets registerListener and
			// getPendingServerRequests announce a later instrumentation request again.
			device.setValue("INSTRUMENTREQPENDING", false); //NOI18N
			device.setValue("INSTRUMENTATIONFETCHED", false); //NOI18N
			deviceSet.save();

			return retVal;
		} catch (RemoteException re) {
			throw new NotifyFault(re);
		} catch (MXException mxe) {
			throw new NotifyFault(mxe);
		} catch (JAXBException jaxbe) {
			String[] args = { "InstrumentData", jaxbe.getMessage() }; //NOI18N
			throw new NotifyFault(new MXApplicationException("informer", "jaxberror", args)); //NOI18N
		} catch (XMLStreamException xmlse) {
			String[] args = { "InstrumentData", xmlse.getMessage() }; //NOI18N
			throw new NotifyFault(new MXApplicationException("informer", "jaxberror", args)); //NOI18N
		} finally {
			NotifyUtil.closeAndCleanup(deviceSet);
		}
	}

	@Override
	@WebMethod(action = "getUserProfile", operationName = "getUserProfile")
	public String getUserProfile(String sessionKey, UserInfo maxUserInfo) throws NotifyFault, RemoteException {
		try {
			// RemoteException is declared by the method, so it passes through unwrapped, unlike
			// the Maximo and JAXB errors below.
			SessionInfo sessionInfo = SessionManager.getValidNotifySession(sessionKey, maxUserInfo);
			UserProfile userProfile = (new GetUserProfileRequest(sessionInfo)).invoke();
			return InformerObjectSerializer.getInstance().serialize(userProfile, InformerObjectSerializer.MARSHAL_PPRINT);

		} catch (MXException e) {
			throw new NotifyFault(e);
		} catch (JAXBException e) {
			String[] args = { "UserProfile", e.getMessage() }; //NOI18N
			throw new NotifyFault(new MXApplicationException("informer", "jaxberror", args)); //NOI18N
		}
	}

	@WebMethod(action = "getLogLevel", operationName = "getLogLevel")
	public String getLogLevel(String sessionKey, UserInfo maxUserInfo) throws NotifyFault {
		SessionInfo session = SessionManager.getValidNotifySession(sessionKey, maxUserInfo);
		MboSetRemote deviceSet = null;

		try {
			deviceSet = MXServer.getMXServer().getMboSet("ISDEVICE", NotifyUtil.getLocalUserInfo(session.getUserId()));
			MboRemote device = session.getDevice(deviceSet);
			if (device == null) {
				// can't find device, set the log level to info.
				return "INFO"; //NOI18N
			}

			// Returns the level requested for the device, which registerListener compares with the
			// confirmed CURRENTLOGLEVEL to decide on a LOG_LEVEL event.
			return device.getString("LOGLEVEL"); //NOI18N
		} catch (RemoteException re) {
			throw new NotifyFault(re);
		} catch (MXException mxe) {
			throw new NotifyFault(mxe);
		} finally {
			NotifyUtil.closeAndCleanup(deviceSet);
		}
	}

	@WebMethod(action = "confirmLogLevel", operationName = "confirmLogLevel")
	public void confirmLogLevel(String sessionKey, String loglevel, UserInfo maxUserInfo) throws NotifyFault {
		SessionInfo session = SessionManager.getValidNotifySession(sessionKey, maxUserInfo);
		MboSetRemote deviceSet = null;

		try {
			deviceSet = MXServer.getMXServer().getMboSet("ISDEVICE", NotifyUtil.getLocalUserInfo(session.getUserId()));
			MboRemote device = session.getDevice(deviceSet);
			// Updates only on change: a new level records the server date and clears
			// LOGFETCHEDBYPOLL, so if LOGLEVEL still differs from the confirmed level the next
			// registerListener poll raises another LOG_LEVEL event.
			if (device.isNull("CURRENTLOGLEVEL") || !device.getString("CURRENTLOGLEVEL").equals(loglevel)) { //NOI18N
				device.setValue("CURRENTLOGLEVEL", loglevel); //NOI18N
				device.setValue("CURRENTLOGLEVELDATE", MXServer.getMXServer().getDate()); //NOI18N
				device.setValue("LOGFETCHEDBYPOLL", false); //NOI18N
				deviceSet.save();
			}
		} catch (RemoteException re) {
			throw new NotifyFault(re);
		} catch (MXException mxe) {
			throw new NotifyFault(mxe);
		} finally {
			NotifyUtil.closeAndCleanup(deviceSet);
		}
	}

	@WebMethod(action = "getServerRequests", operationName = "getServerRequests")
	public String getServerRequests(String sessionKey, UserInfo maxUserInfo) throws NotifyFault {
		SessionInfo session = SessionManager.getValidNotifySession(sessionKey, maxUserInfo);
		MboSetRemote deviceSet = null;

		try {
			deviceSet = MXServer.getMXServer().getMboSet("ISDEVICE", NotifyUtil.getLocalUserInfo(session.getUserId())); //NOI18N
			MboRemote device = session.getDevice(deviceSet);

			ServerRequests requests = new ServerRequests();

			if (device != null) {
				// Lists every pending request of the device, without the session and profile
				// filters of getPendingServerRequests and without confirming anything; a pending
				// instrumentation flag is reported with the current server date. No device gives
				// an empty list, not null.
				MboSetRemote deviceLogSet = device.getMboSet("$isdevicelog", "ISDEVICELOG", "deviceid = :deviceid and status = 'PENDING'"); //NOI18N
				deviceLogSet.reset();

				for (MboRemote deviceLog = deviceLogSet.moveFirst(); deviceLog != null; deviceLog = deviceLogSet.moveNext()) {
					requests.addRequest(new ServerRequest(deviceLog.getString("TYPE"), deviceLog.getDate("REQUESTLOGDATE"))); //NOI18N
				}

				if (device.getBoolean("INSTRUMENTREQPENDING")) { //NOI18N
					requests.addRequest(new ServerRequest("INSTRUMENTATION", MXServer.getMXServer().getDate())); //NOI18N
				}
			}

			return InformerObjectSerializer.getInstance().serialize(requests, InformerObjectSerializer.MARSHAL_PPRINT);

		} catch (RemoteException re) {
			throw new NotifyFault(re);
		} catch (MXException mxe) {
			throw new NotifyFault(mxe);
		} catch (JAXBException jaxbe) {
			throw new NotifyFault(jaxbe);
		} finally {
			NotifyUtil.closeAndCleanup(deviceSet);
		}
	}

	@WebMethod(action = "sendDiagnostics", operationName = "sendDiagnostics")
	public void sendDiagnostics(String sessionKey, String data, String type, boolean isCompressed, UserInfo maxUserInfo) throws NotifyFault {
		SessionInfo session = SessionManager.getValidNotifySession(sessionKey, maxUserInfo);
		MboSetRemote deviceSet = null;

		try {
			deviceSet = MXServer.getMXServer().getMboSet("ISDEVICE", NotifyUtil.getLocalUserInfo(session.getUserId())); //NOI18N
			MboRemote device = session.getDevice(deviceSet);

			if (device == null) {
				String[] args = { session.getDeviceSerialNumber() };
				throw new MXApplicationException("informer", "missingDevice", args); //NOI18N
			} else {
				MboRemote deviceLog = null;
				// Reuses the device's pending request of the same type when one exists, so the
				// upload answers that request; otherwise a new DEVICELOG row of that type is
				// created.
				SqlFormat sqlf = new SqlFormat("type = :1 and deviceid = :2 and status = 'PENDING'"); //NOI18N
				sqlf.setObject(1, "ISDEVICELOG", "TYPE", type); //NOI18N
				sqlf.setLong(2, device.getUniqueIDValue()); //NOI18N
				MboSetRemote deviceLogSet = device.getMboSet("$isdevicelog", "ISDEVICELOG", sqlf.format());
				deviceLogSet.setWhere(sqlf.format());

				// get the existing log request
				if (deviceLogSet.isEmpty()) {
					deviceLog = device.getMboSet("DEVICELOG").add(); //NOI18N
					deviceLog.setValue("TYPE", type); //NOI18N
				} else {
					deviceLog = deviceLogSet.getMbo(0);
				}

				if (isCompressed) {
					data = NotifyXMLUtils.decompressMessage(data);
				}

				if (data.trim().length() == 0) {
					deviceLog.setValue("STATUS", "NA"); //NOI18N
				} else if ("LOG".equals(type)) { //NOI18N
					deviceLog.setValue("LOG", data); //NOI18N
				} else if ("SCREENSHOT".equals(type)) { //NOI18N

					// The encoded text is kept in LOG and the decoded bytes go into a JPEG image
					// record named SCREENSHOT.
					deviceLog.setValue("LOG", data); //NOI18N

					// we only allow for one screen shot, so reuse an existing image record if there is one
					MboSetRemote imglibSet = deviceLog.getMboSet("IMGLIB"); //NOI18N

					MboRemote imglib = null;
					if (imglibSet.isEmpty()) {
						imglib = imglibSet.add();
					} else {
						imglib = imglibSet.getMbo(0);
					}

					imglib.setValue("IMAGENAME", "SCREENSHOT"); //NOI18N
					imglib.setValue("MIMETYPE", "image/jpeg"); //NOI18N
					imglib.setValue("IMAGE", Base64.decodeBase64(data)); //NOI18N
				}

				// Profiles are joined with a comma and a space, so A and B give A, B; the session
				// key is stored as well, which getPendingServerRequests filters on.
				String[] profiles = session.getProfilesAsArray();
				String res = ""; //NOI18N
				for (String profile : profiles) {
					res += (res.length() > 0 ? ", " : "") + profile; //NOI18N
				}

				deviceLog.setValue("PROFILES", res);
				deviceLog.setValue("SESSIONID", sessionKey); //NOI18N

				// Final status is COMP with the server date as LOGDATE; one save of the device set
				// persists the log and image rows.
				deviceLog.setValue("STATUS", "COMP"); //NOI18N
				deviceLog.setValue("LOGDATE", MXServer.getMXServer().getDate()); //NOI18N

				deviceSet.save();
			}
		} catch (RemoteException re) {
			throw new NotifyFault(re);
		} catch (MXException mxe) {
			throw new NotifyFault(mxe);
		} finally {
			NotifyUtil.closeAndCleanup(deviceSet);
		}
	}

	@WebMethod(action = "getResubmittedErrors", operationName = "getResubmittedErrors")
	public String getResubmittedErrors(String sessionKey, String errorsXml, UserInfo maxUserInfo) throws NotifyFault {
		// Filters the client's list of failed commands down to those whose GUID has a SUCCEEDED
		// history row in one of the session's profiles, and returns that subset; null input or a
		// session without profiles gives null.
		if (errorsXml == null) {
			return null;
		}

		SessionInfo session = SessionManager.getValidNotifySession(sessionKey, maxUserInfo);

		MboSetRemote notifyHistorySet = null;
		try {
			StringReader sr = new StringReader(errorsXml);

			InformerObjectSerializer ios = InformerObjectSerializer.getInstance();
			CommandErrors errors = (CommandErrors) ios.deserialize(sr);

			List<String> profiles = session.getProfilesAsList();
			if (profiles.isEmpty()) {
				return null;
			}

			// One SqlFormat is reused for every error, with the GUID and status rebound before
			// each query; errors without a GUID are left out of the result.
			SqlFormat sqlf = new SqlFormat("guid = :1 and inexecution = :2 and notifyid in (" + DataUtils.formNotifyIdQuery(profiles) + ")"); //NOI18N
			for (int i = 0; i < profiles.size(); i++) {
				sqlf.setObject(i + 2, "ISNOTIFY", "NOTIFYNUM", profiles.get(i)); //NOI18N
			}

			notifyHistorySet = MXServer.getMXServer().getMboSet("ISCOMMANDHISTORY", MXServer.getMXServer().getSystemUserInfo()); //NOI18N
			CommandErrors returnErrors = new CommandErrors();
			List<CommandError> commandErrors = errors.getErrors();
			if (commandErrors != null) {
				for (CommandError ce : commandErrors) {
					if (ce.getGUID() != null) {
						sqlf.setObject(1, "ISCOMMANDHISTORY", "GUID", ce.getGUID()); //NOI18N
						sqlf.setInt(2, CommandUtilities.ExecutionStatus.SUCCEEDED.getValue());
						notifyHistorySet.setWhere(sqlf.format());
						notifyHistorySet.reset();

						if (!notifyHistorySet.isEmpty()) {
							returnErrors.addError(ce);
						}
					}
				}
			}

			String returnMessage = ios.serialize(returnErrors, InformerObjectSerializer.MARSHAL_PPRINT);
			return compressMessage(returnMessage, session);
		} catch (RemoteException re) {
			throw new NotifyFault(re);
		} catch (MXException mxe) {
			throw new NotifyFault(mxe);
		} catch (JAXBException jaxbe) {
			throw new NotifyFault(jaxbe);
		} catch (XMLStreamException xmlse) {
			throw new NotifyFault(xmlse);
		} finally {
			NotifyUtil.closeAndCleanup(notifyHistorySet);
		}
	}

	@WebMethod(action = "getAttachedDocument", operationName = "getAttachedDocument")
	public String getAttachedDocument(String sessionKey, long docinfoId, long offset, int maxBytes, UserInfo userInfo) throws NotifyFault {
		SessionInfo session = SessionManager.getValidNotifySession(sessionKey, userInfo);
		try {

			// Access to the document is validated before any provider class is loaded.
			GetAttachedDocumentValidationManager.validateGetAttachedDocument(session, docinfoId);

			// The provider class comes from a server property and defaults to
			// DefaultAttachedDocumentProvider; loading or instantiation failures end in the
			// generic handler below.
			String clazz = MXServer.getMXServer().getProperty("informer.attacheddocument.provider"); //NOI18N
			if (clazz == null || clazz.trim().length() == 0) {
				clazz = "com.vallezo.maximo.notify.util.DefaultAttachedDocumentProvider"; //NOI18N
			}

			AttachedDocumentProvider adp = (AttachedDocumentProvider) Class.forName(clazz).newInstance();
			AttachedDocumentFragment ad = adp.getAttachedDocumentFragment(docinfoId, offset, maxBytes);
			// A null fragment becomes a fault whose message and fault code are both
			// DOCINFO_NOT_FOUND, so clients can branch on the code.
			if (ad == null) {
				NotifyFault nf = new NotifyFault(AttachedDocumentProvider.ERROR_CODE.DOCINFO_NOT_FOUND.toString());
				nf.setFaultCodeAsString(AttachedDocumentProvider.ERROR_CODE.DOCINFO_NOT_FOUND.toString());
				throw nf;
			} else {
				return compressMessage(InformerObjectSerializer.getInstance().serialize(ad), session);
			}

		} catch (NotifyFault nf) {
			throw nf;
		} catch (MXException mxe) {
			throw new NotifyFault(mxe);
		} catch (Exception e) {
			// Any other exception, reflection failures included, is logged and wrapped.
			NotifyConstants.INFORMER_LOGGER.error("Unexpected error getting attached document:", e); //NOI18N
			throw new NotifyFault(e);
		}
	}

	@WebMethod(action = "sendTestPushMessage", operationName = "sendTestPushMessage")
	public void sendTestPushMessage(String sessionKey, String profile, UserInfo maxUserInfo) throws NotifyFault {
		if (isNullOrEmpty(profile)) {
			throw new NotifyFault(new MXApplicationException("informer", "notificationRequired")); //NOI18N
		}

		SessionInfo session = SessionManager.getValidNotifySessionForProfile(sessionKey, profile, maxUserInfo);

		MboSetRemote deviceSet = null;
		MboSetRemote notifySet = null;
		try {
			deviceSet = MXServer.getMXServer().getMboSet("ISDEVICE", MXServer.getMXServer().getSystemUserInfo()); //NOI18N
			MboRemote device = session.getDevice(deviceSet);
			// Without a device the call always fails: invalidTestPushProfile when the profile is
			// missing or inactive, otherwise errorTestMessageNoDevice.
			if (device == null) {
				notifySet = MXServer.getMXServer().getMboSet("ISNOTIFY", MXServer.getMXServer().getSystemUserInfo()); //NOI18N
				SqlFormat sqlf = new SqlFormat("notifynum = :1 and active = 1"); //NOI18N
				sqlf.setObject(1, "ISNOTIFY", "NOTIFYNUM", profile); //NOI18N
				notifySet.setWhere(sqlf.format());

				if (notifySet.isEmpty()) {
					String[] args = { profile };
					throw new NotifyFault(new MXApplicationException("informer", "invalidTestPushProfile", args)); //NOI18N
				} else {
					String[] args = { profile };
					throw new NotifyFault(new MXApplicationException("informer", "errorTestMessageNoDevice", args));
				}
			} else {
				MboSetRemote pushSet = device.getMboSet("PUSHDEVICE"); //NOI18N
				if (!pushSet.isEmpty()) {
					PushDevice pushDevice = null;
					while ((pushDevice = (PushDevice) pushSet.moveNext()) != null) {
						// The first push registration whose profile matches, ignoring case,
						// receives a test message and the method returns.
						if (pushDevice.getString("PUSHREG.NOTIFY.NOTIFYNUM").equalsIgnoreCase(profile)) { //NOI18n
							pushDevice.pushTestMessage(null);
							return;
						}
					}
				}
			}

			// Reached when the device has no push registration for this profile; the error choice
			// matches the no-device case.
			notifySet = MXServer.getMXServer().getMboSet("ISNOTIFY", MXServer.getMXServer().getSystemUserInfo()); //NOI18N
			SqlFormat sqlf = new SqlFormat("notifynum = :1 and active = 1"); //NOI18N
			sqlf.setObject(1, "ISNOTIFY", "NOTIFYNUM", profile);
			notifySet.setWhere(sqlf.format());

			if (notifySet.isEmpty()) {
				String[] args = { profile };
				throw new NotifyFault(new MXApplicationException("informer", "invalidTestPushProfile", args)); //NOI18N
			} else {
				String[] args = { profile };
				throw new NotifyFault(new MXApplicationException("informer", "errorTestMessageNoDevice", args));
			}
		} catch (RemoteException re) {
			throw new NotifyFault(re);
		} catch (MXException mxe) {
			throw new NotifyFault(mxe);
		} finally {
			NotifyUtil.closeAndCleanup(deviceSet);
			NotifyUtil.closeAndCleanup(notifySet);
		}
	}

	@Override
	public void purgeUnsupportedLanguage() throws RemoteException {
		notifyServiceCompanion.purgeUnsupportedLanguage();
	}

	@Override
	public void activateNow(MboRemote mbo) throws MXException, RemoteException {
		// Activation, initialization and the all-catalogs check are handled entirely by the
		// companion.
		notifyServiceCompanion.activateNow(mbo);
	}

	@Override
	public void initializeAndActivate(MboRemote mbo) throws MXException, RemoteException {
		notifyServiceCompanion.initializeAndActivate(mbo);
	}

	@Override
	public boolean allCatalogsInitialized(MboRemote mbo) throws MXException, RemoteException {
		return notifyServiceCompanion.allCatalogsInitialized(mbo);
	}

	/**
	 * For each selected group, walks its users and reconciles them with notifyUserSet: a member
	 * row marked for deletion is undeleted and counted, while a live member sets foundUser. When
	 * foundUser is still false after the scan, ISNOTIFYUSER is queried for this profile and user,
	 * and a row is added and counted only when that query returns one. The return value is that
	 * count.
	 */
	@Override
	public int copyMaximoGroups(MboRemote target, MboSetRemote notifyUserSet, MboSetRemote notifyGroupSet) throws MXException, RemoteException {
		int foundUserCount = 0;

		@SuppressWarnings("unchecked") Vector<MboRemote> groups = notifyGroupSet.getSelection();
		MboSetRemote set = null;
		try {
			set = MXServer.getMXServer().getMboSet("ISNOTIFYUSER", MXServer.getMXServer().getSystemUserInfo()); //NOI18N
			// :1 is bound once to the target profile's id; only :2 changes per user.
			SqlFormat sqlf = new SqlFormat("notifyid = :1 and userid = :2"); //NOI18N
			sqlf.setLong(1, target.getUniqueIDValue()); //NOI18N
			for (MboRemote group : groups) {
				MboSetRemote users = group.getMboSet("GROUPUSER"); //NOI18N
				MboRemote user = users.moveFirst();
				while (user != null) {
					String userId = user.getString("MAXUSER.USERID"); //NOI18N
					boolean foundUser = false;
					if (notifyUserSet != null) {
						MboRemote member = notifyUserSet.moveFirst();
						while (member != null) {
							// User ids are compared ignoring case.
							if (userId.equalsIgnoreCase(member.getString("NOTIFYUSER.USERID"))) { //NOI18N
								if (member.toBeDeleted()) {
									member.undelete();
									foundUserCount++;
									break;
								} else {
									foundUser = true;
								}
							}
							member = notifyUserSet.moveNext();
						}
					}
					if (!foundUser) {
						sqlf.setObject(2, "ISNOTIFYUSER", "USERID", userId); //NOI18N
						set.setWhere(sqlf.format());
						set.reset();

						if (!set.isEmpty()) {
							MboRemote newUser = notifyUserSet.add();
							newUser.setValue("RELATEDUSERID", user.getString("MAXUSER.USERID")); //NOI18N
							foundUserCount++;
						}
					}
					user = users.moveNext();
				}
			}
		} finally {
			NotifyUtil.closeAndCleanup(set);
		}

		return foundUserCount;
	}

	/**
	 * Wraps a payload in compressed tags only when the session supports compression and its byte
	 * length exceeds the threshold; with the default 4096, a 5000-byte response is compressed and
	 * a 4096-byte one goes out as is. Length is measured in the platform default charset.
	 */
	private String compressMessage(String retVal, SessionInfo session) throws RemoteException, MXException {
		if (session.supportsCompressions() && retVal.getBytes().length > getCompressionThreshold()) {
			retVal = "<compressed>\n" + NotifyXMLUtils.compressMessage(retVal) + "\n</compressed>"; //NOI18N
		}
		return retVal;
	}

	private long getCompressionThreshold() throws RemoteException, MXException {
		// The threshold is read on every call; a value that does not parse as a long is logged and
		// replaced by 4096.
		String val = MXServerFactory.getMXServer().getProperty("informer.compression.threshold", "4096"); //NOI18N
		try {
			return Long.valueOf(val).longValue();
		} catch (Exception e) {
			NotifyConstants.INFORMER_LOGGER.error(e);
			return 4096;
		}
	}

	private boolean isNullOrEmpty(String str) {
		// Whitespace-only counts as empty, so a string of spaces fails the same checks as null.
		return str == null || str.trim().length() == 0;
	}

	/**
	 * Requires an active profile record; an unknown or inactive profile denies access without
	 * checking membership.
	 */
	private boolean userHasAccess(String profile, String userId) throws RemoteException, MXException {
		MboSetRemote notifySet = null;
		try {
			notifySet = MXServerFactory.getMboSet("ISNOTIFY"); //NOI18N
			SqlFormat sqlf = new SqlFormat("notifynum = :1 and active = :yes"); //NOI18N
			sqlf.setObject(1, "ISNOTIFY", "NOTIFYNUM", profile); //NOI18N
			notifySet.setWhere(sqlf.format());

			if (notifySet.isEmpty()) {
				return false;
			} else {
				NotifyRemote notification = (NotifyRemote) notifySet.getMbo(0);
				return userHasAccess(notification, userId);
			}
		} finally {
			NotifyUtil.closeAndCleanup(notifySet);
		}
	}

	/**
	 * Membership means a non-empty NOTIFYUSER relation filtered to the user id; the relation set
	 * is closed after the check.
	 */
	private boolean userHasAccess(NotifyRemote notification, String userId) throws RemoteException, MXException {
		MboSetRemote notifyUsers = null;
		try {
			notifyUsers = notification.getMboSet("NOTIFYUSER"); //NOI18N
			SqlFormat sqlf = new SqlFormat("userid = :1"); //NOI18N
			sqlf.setObject(1, "ISNOTIFYUSER", "USERID", userId); //NOI18N
			notifyUsers.setWhere(sqlf.format());
			notifyUsers.reset();
			return !notifyUsers.isEmpty();
		} finally {
			NotifyUtil.closeAndCleanup(notifyUsers);
		}
	}

	private String sanitizeFileName(String filename) {
		// File.getName keeps only the text after the last separator, so no directory part
		// survives.
		File file = new File(filename);
		return file.getName();
	}

	public enum PlatformType {
		APPLE, ANDROID, WINDOWS, WINMO,
	}
}
