/*
 * Clears the Informer session tables whenever Admin Mode is pending or on for this server
 * instance. initTask looks up the Admin Mode manager from the Maximo cache once. Each recurring
 * run then checks its state and, only when needed, deletes every row of the three session tables
 * on the system connection. The deletes are committed together, and the connection key is always
 * freed afterwards.
 */
package com.vallezo.maximo.notify.util;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.jetbrains.annotations.NotNull;

import psdi.security.AdminModeManager;
import psdi.security.ConnectionKey;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;

/**
 * Monitor that clears the Informer session data while Admin Mode is pending or on for this instance.
 */
public class AdminModeMonitor extends InformerThreadIndefinite {

	public static final MXLogger LOGGER = NotifyConstants.INFORMER_LOGGER;

	@NotNull
	private AdminModeManager ad;

	public AdminModeMonitor(String name) {
		// The 10000L and the two false flags are passed to InformerThreadIndefinite, whose
		// handling of them is not shown here.
		super(name, 10000L, false, false, NotifyConstants.INFORMER_LOGGER);
	}

	@Override
	protected void initTask() throws MXException, RemoteException {
		// The lookup has to succeed before any run, because runRecurringInformerTask dereferences
		// ad without a null check.
		AdminModeManager manager = (AdminModeManager) MXServer.getMXServer().getFromMaximoCache("ADMINMODE");
		// A missing cache entry stops startup with a RuntimeException that names the cache key,
		// rather than leaving ad null.
		if (manager == null) {
			throw new RuntimeException(String.format("A reference to the %s (MaxCache \"%s\") could not be obtained.",
					AdminModeManager.class.getSimpleName(), "ADMINMODE"));
		}
		ad = manager;
	}

	@Override
	protected void cleanUpTask() {
	}

	@Override
	protected void runRecurringInformerTask() throws RemoteException, MXException, InformerTaskException {

		// When Admin Mode is neither pending nor on, the run does nothing and no connection is
		// taken.
		if (ad.isAdminModePendingThisInstance() || ad.isAdminModeOnThisInstance()) {
			Statement s = null;
			ConnectionKey key = MXServer.getMXServer().getDBManager().getSystemConnectionKey();
			try {
				String deleteSession = "delete issession";
				String deleteSessionCatalog = "delete issessioncatalog";
				String deleteSessionCatalogPage = "delete issessioncatpage";
				Connection cnn = MXServer.getMXServer().getDBManager().getConnection(key);
				s = cnn.createStatement();
				// Execute each Update
				s.execute(deleteSession);
				s.execute(deleteSessionCatalog);
				s.execute(deleteSessionCatalogPage);
				
				// One commit covers all three deletes. If any execute throws, the commit is
				// skipped and the error is rethrown as InformerTaskException.
				cnn.commit();
				s.close();
			} catch (SQLException e) {
				throw new InformerTaskException("Failed to clean up Informer session info during Admin Mode", e);
			} finally {
				// The statement is closed here as well, so it is released even when an execute
				// throws before the explicit close.
				NotifyUtil.close(s);
				if (key != null) {
					try {
						// A RemoteException on release is swallowed, so it cannot replace an
						// InformerTaskException already propagating from the try block.
						MXServer.getMXServer().getDBManager().freeConnection(key);
					} catch (RemoteException e) {
						// no-op
					};
				}
			}
		}

	}

}
