/*
 * Serves as the application bean for a notification profile, with toolbar actions. REFRESH queues
 * a user-expansion job. REPRELOAD preloads the catalogs flagged PRELOAD. ACTIVATE and DEACTIVATE
 * switch ACTIVE and save. REFRESH and REPRELOAD ask yes/no/cancel first in interactive sessions.
 * ACTIVATE requires an inactive, saved profile whose catalogs are all initialized, and it
 * initializes an ISPROPERTIES catalog on the spot. Any other uninitialized catalog makes it queue
 * a cataloginitialize event instead and leave the profile inactive.
 */
package com.vallezo.maximo.webclient.beans.notifyadm;

import com.vallezo.maximo.notify.CatalogRemote;
import com.vallezo.maximo.notify.queue.catalog.EvalContext;
import com.vallezo.maximo.notify.queue.catalog.EvalFlags;
import com.vallezo.maximo.notify.queue.notification.JobSpecUserExpand;
import com.vallezo.maximo.notify.queue.notification.NotificationJobManager;
import com.vallezo.maximo.notify.util.MboUtil;
import com.vallezo.maximo.notify.util.NotifyUtil;

import java.rmi.RemoteException;

import org.jetbrains.annotations.NotNull;

import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.webclient.system.beans.AppBean;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.WebClientEvent;

public class NotifyAdminAppBean extends AppBean {
	/**
	 * The shared NotificationJobManager.INSTANCE; REFRESH hands its jobs to it.
	 */
	private final NotificationJobManager notificationJobManager = NotificationJobManager.INSTANCE;

	public int REFRESH() throws RemoteException, MXException {
		UserInfo userInfo = getMbo().getUserInfo();
		if (userInfo.isInteractive()) {
			int userInput = MXApplicationYesNoCancelException.getUserInput("informer.REFRESH()", //$NON-NLS-1$
					MXServer.getMXServer(), userInfo);
			switch (userInput) {
			case MXApplicationYesNoCancelException.NULL:
				throw new MXApplicationYesNoCancelException("informer.REFRESH()", "informer", "confirmRefresh"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			case MXApplicationYesNoCancelException.CANCEL:
				return 1;
			case MXApplicationYesNoCancelException.NO:
				return 1;
			default:
				break;
			}
		}

		// The job carries the profile's unique id and is only queued here, so the
		// active_notifications table refreshed next may not yet reflect it.
		notificationJobManager.enqueue(new JobSpecUserExpand(getMbo().getUniqueIDValue()));

		DataBean table = app.getDataBean("active_notifications"); //$NON-NLS-1$
		if (table != null) {
			table.refreshTable();
		}
		return 1;
	}

	public int REPRELOAD() throws RemoteException, MXException {
		UserInfo userInfo = getMbo().getUserInfo();
		if (userInfo.isInteractive()) {
			int userInput = MXApplicationYesNoCancelException.getUserInput("informer.REPRELOAD()", //$NON-NLS-1$
					MXServer.getMXServer(), userInfo);
			switch (userInput) {
			case MXApplicationYesNoCancelException.NULL:
				throw new MXApplicationYesNoCancelException("informer.REPRELOAD()", "informer", "confirmPreRefresh"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			case MXApplicationYesNoCancelException.CANCEL:
				return 1;
			case MXApplicationYesNoCancelException.NO:
				return 1;
			default:
				break;
			}
		}

		MboSetRemote catalogSet = getMbo().getMboSet("CATALOG"); //$NON-NLS-1$
		// One context flagged USER_WAITING is shared by every preload in the loop.
		EvalContext evalContext = new EvalContext().setFlag(EvalFlags.USER_WAITING);

		for (MboRemote mbo = catalogSet.moveFirst(); mbo != null; mbo = catalogSet.moveNext()) {
			CatalogRemote catalog = (CatalogRemote) mbo;
			if (catalog.getBoolean("PRELOAD")) //$NON-NLS-1$
			{
				catalog.preload(evalContext);
			}
		}
		// Saves once after the loop, so every catalog change from the preloads is committed
		// together.
		catalogSet.save();

		String[] args = { "" }; //$NON-NLS-1$
		creatingEvent.getWebClientSession().showMessageBox(creatingEvent, "informer", "preloadStarted", //$NON-NLS-1$ //$NON-NLS-2$
				args);

		return 1;
	}

	public int ACTIVATE() throws RemoteException, MXException {
		DataBean appBean = app.getAppBean();
		if (appBean.getBoolean("ACTIVE")) //$NON-NLS-1$
		{
			String[] args = { appBean.getString("NOTIFYNUM") }; //$NON-NLS-1$
			throw new MXApplicationException("informer", "appActive", args); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// Unsaved profile changes block activation.
		if (appBean.toBeSaved()) {
			throw new MXApplicationException("informer", "mustSaveProfileBeforeUse"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		if (appBean.getMbo() != null) {
			final EvalContext evalContext = new EvalContext().setFlag(EvalFlags.USER_WAITING)
					.setFlag(EvalFlags.PROFILE_ACTIVATION);

			// The notifyid bind is filled from the profile record and formatted into the where
			// clause. Both catalog passes read with the system user's info.
			SqlFormat sqlf = new SqlFormat(appBean.getMbo(), "notifyid = :notifyid"); //$NON-NLS-1$
			// A one-element array lets the anonymous visitor set the flag, since captured locals
			// must be effectively final.
			final boolean[] foundNotInitialized = new boolean[] { false };
			MboUtil.visitMbosReadOnly(MXServer.getMXServer().getSystemUserInfo(), "ISCATALOG", sqlf.format(), //$NON-NLS-1$
					new NotifyUtil.MboVisitor() {
						@Override
						public void visit(@NotNull MboRemote catalog) throws RemoteException, MXException {
							// Initialized catalogs are skipped. ISPROPERTIES, matched
							// case-insensitively, is initialized at once with its own copy of the
							// context. Any other uninitialized catalog only sets the flag, and
							// visiting continues.
							if (!catalog.getBoolean("INITIALIZED")) { //$NON-NLS-1$
								if ("ISPROPERTIES".equalsIgnoreCase(catalog.getString("CATALOG"))) { //$NON-NLS-1$ //$NON-NLS-2$
									((CatalogRemote) catalog).initCatalog(evalContext.duplicate());
								} else {
									foundNotInitialized[0] = true;
								}
							}
						}
					});

			// ACTIVE stays false in this branch. Only the cataloginitialize event is queued for
			// the current page.
			if (foundNotInitialized[0]) {
				WebClientEvent event = new WebClientEvent("cataloginitialize", app.getCurrentPageId(), null, clientSession); //$NON-NLS-1$ 
				clientSession.queueEvent(event);
			} else {
				// Each CatalogRemote is reloaded with its own duplicate of the context, and other
				// records are skipped.
				MboUtil.visitMbosReadOnly(MXServer.getMXServer().getSystemUserInfo(), "ISCATALOG", sqlf.format(), //$NON-NLS-1$
						catalog -> {
							if (catalog instanceof CatalogRemote) {
								((CatalogRemote) catalog).reload(evalContext.duplicate());
							}
						});

				// NOACCESSCHECK lets ACTIVE be set even where the field is not editable for the
				// user, and SAVE then commits it.
				appBean.getMbo().setValue("ACTIVE", true, MboConstants.NOACCESSCHECK); //$NON-NLS-1$
				appBean.refreshTable();
				SAVE();
			}
		}

		return 1;
	}

	public int DEACTIVATE() throws RemoteException, MXException {
		DataBean appBean = app.getAppBean();
		if (!appBean.getBoolean("ACTIVE")) //$NON-NLS-1$
		{
			String[] args = { appBean.getString("NOTIFYNUM") }; //$NON-NLS-1$
			throw new MXApplicationException("informer", "appNotActive", args); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// Besides clearing ACTIVE, the record's READONLY flag is turned off so it can be edited
		// again before the save.
		appBean.getMbo().setValue("ACTIVE", false, MboConstants.NOACCESSCHECK); //$NON-NLS-1$
		appBean.getMbo().setFlag(MboConstants.READONLY, false);
		appBean.refreshTable();
		SAVE();

		return 1;
	}
}
