/*
 * Scheduled task that reads a comma-separated list of notification numbers from its one
 * NotificationNames parameter. On each run it asks each matching ISNOTIFY record to refresh its
 * notifications and then saves it. init() parses the parameter and sets the initialized flag.
 * cronAction() parses it again on every run, then does nothing unless init succeeded and a list
 * exists. A single ISNOTIFY set serves all names by swapping its where clause, and is released in
 * a finally block.
 */
package com.vallezo.maximo.notify;

import com.vallezo.maximo.notify.util.NotifyUtil;

import java.rmi.RemoteException;

import psdi.app.system.CrontaskParamInfo;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.server.SimpleCronTask;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;

public class NotificationReloadCrontask extends SimpleCronTask {

	/**
	 * Built once in the static block and shared by every instance; it holds the single parameter,
	 * which defaults to empty.
	 */
	private static CrontaskParamInfo[] params;
	public static final String NOTIFICATION_NAMES = "NotificationNames";
	private boolean initialized = false;
	private String[] notificationNames = null;
	
	static {
		params = new CrontaskParamInfo[1];
		CrontaskParamInfo retentionPeriod = new CrontaskParamInfo();
		retentionPeriod.setName(NOTIFICATION_NAMES);
		retentionPeriod.setDescription("informer", "notificationNames");
		retentionPeriod.setDefault("");
		params[0] = retentionPeriod;
	}
	
	

	@Override
	public void init() throws MXException {
		MXLogger logger = this.getCronTaskLogger();
		logger.info("Initializing the Informer notification reload cron task");
		try {
			super.init();
			// get the notification names
			String tmp = this.getParamAsString(NOTIFICATION_NAMES);
			if (tmp != null && tmp.trim().length() > 0) {
				// The regex also strips spaces around commas, so "  N1 , N2,N3 " becomes [N1, N2,
				// N3] after the outer trim.
				this.notificationNames = tmp.trim().split("\\s*,\\s*");
			}
			else { 
				logger.warn("No notifications have been configured for refresh, no refresh will occur.");
			}
		} catch (RemoteException e) {
			logger.error("An error occurred while reading the notification names; " + e.getMessage() + ", the CronTask will not run." );
			// cronAction() checks this flag, so a failed read here stops every later run.
			this.initialized=false;
			return;
		}
		this.initialized = true;
		logger.info("Initialized the Informer Notification reload cron task");
	}
	
	public void cronAction() {
		MXLogger logger = this.getCronTaskLogger();
		// refresh params
		try {
			// get the notification names
			String tmp = this.getParamAsString(NOTIFICATION_NAMES);
			if (tmp != null && tmp.trim().length() > 0) {
				// An empty parameter only logs a warning, and notificationNames keeps the list
				// from the previous read, so the run below still uses that list.
				this.notificationNames = tmp.trim().split("\\s*,\\s*");
			}
			else { 
				logger.warn("No notifications have been configured for refresh, no refresh will occur.");
			}
		} catch (Exception e) {
			logger.error("Error reading notification reload cron task parameters", e);
		}

		// if cron task was not initialized, or no notifications were configured, return immediately
		if (!initialized || this.notificationNames == null) { return; }
		logger.info("Refreshing user notifications");
		// One SqlFormat serves every name; setObject binds the name typed as ISNOTIFY.NOTIFYNUM
		// before format() renders the clause.
		SqlFormat sqlf = new SqlFormat("notifynum = :1");
		MboSetRemote notifySet = null;
		
		try {
			// load the notifications
			notifySet = MXServer.getMXServer().getMboSet("ISNOTIFY", super.getRunasUserInfo());
			// loop over those to refresh
			for (String name : this.notificationNames) {
				sqlf.setObject(1, "ISNOTIFY", "NOTIFYNUM", name);
				notifySet.setWhere(sqlf.format());
				// reset() applies the new where clause and reloads the set for this name.
				notifySet.reset();
				// Names with no matching record are skipped without a log entry.
				if (notifySet.isEmpty()) { continue; }
				((NotifyRemote) notifySet.getMbo(0)).refreshNotifications();
				// Saved per name, before the next iteration's reset() reloads the set.
				notifySet.save();
			}
		} catch (MXException e) {
			// Both catches sit outside the loop, so one failure stops all remaining names.
			logger.error("An error occurred while purging catalog transactions;" + e.getMessage());
		} catch (RemoteException e) {
			logger.error("An error occurred while purging catalog transactions;" + e.getMessage());
		} finally {
			// Runs whether the loop finished or threw.
			NotifyUtil.closeAndCleanup(notifySet);
		}
	}

	public CrontaskParamInfo[] getParameters() throws RemoteException, MXException {
		return params;
	}
}
