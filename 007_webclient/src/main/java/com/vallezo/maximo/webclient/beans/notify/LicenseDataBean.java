/*
 * Shows and saves a per-application license text through a single record in the bean's set.
 * initialize makes sure that record carries the current app id and version. It then fills LICENSE
 * from the stored ISLICENSE row or, if there is none, from the informer.lic resource on the
 * classpath. dialogsave copies the edited text into the ISLICENSE row, creating the row if needed.
 * It then saves it and sends a dialogok event.
 */
package com.vallezo.maximo.webclient.beans.notify;

import com.vallezo.maximo.notify.util.License;
import com.vallezo.maximo.notify.util.NotifyConstants;
import com.vallezo.maximo.notify.util.NotifyUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.runtime.WebClientRuntime;

public class LicenseDataBean extends DataBean
{
	/**
	 * Performs initialize operation.
	 * 
	 * @throws RemoteException
	 *             The exception that contains error found.
	 * @exception MXException
	 *                thrown by the Base Services if there is an error.
	 */
	public void initialize() throws RemoteException, MXException
	{
		super.initialize();

		MboSetRemote set = getMboSet();

		// The app id is upper-cased, as it is written that way into APP below.
		String app = clientSession.getCurrentAppId().toUpperCase();
		MboRemote mbo = null;

		// First time here add the dummy record.
		if ((set.isEmpty()))
		{
			mbo = set.add();
			mbo.setValue("APP", app);
			mbo.setValue("VERSION", NotifyUtil.getVersion());
		}
		else if ((set.getMbo(0) != null) && (set.getMbo(1) == null))
		{
			mbo = set.getMbo(0);
			// A record holding another application's id keeps its APP and VERSION as they were.
			if (app.equalsIgnoreCase(mbo.getString("APP")) || (mbo.isNull("APP")))
			{
				mbo.setValue("APP", app);
				mbo.setValue("VERSION", NotifyUtil.getVersion());
			}
		}

		MboSetRemote licSet = mbo.getMboSet("$license", "ISLICENSE", "application=:app");

		if (!licSet.isEmpty())
		{
			mbo.setValue("LICENSE", ((MboRemote) licSet.getMbo(0)).getString("LICENSE"));
		}
		else
		{
			// Without a stored license row, the bundled file is read instead.
			InputStream is = License.class.getResourceAsStream("/informer.lic");
			if (is != null)
			{
				// The reader uses the platform default charset, and each line read gets a trailing
				// newline.
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String line = null;
				StringBuilder sb = new StringBuilder();

				try
				{
					while ((line = br.readLine()) != null)
					{
						sb.append(line).append("\n");
					}
					setValue("LICENSE", sb.toString());
					getMbo().setValue("UPDATEDATE", MXServer.getMXServer().getDate());
				}
				catch (Exception e)
				{
					NotifyConstants.INFORMER_LOGGER.debug(e);
				}
			}
		}

		super.reloadTable();
	}

	/**
	 * Performs dialogsave operation.
	 * 
	 * @exception MXException
	 *                thrown by the Base Services if there is an error.
	 * @throws RemoteException
	 *             The exception that contains error found.
	 */
	public int dialogsave() throws MXException, RemoteException
	{
		// Relies on initialize having created or kept record 0.
		MboRemote vLic = getMboSet().getMbo(0);
		MboSetRemote licSet = vLic.getMboSet("$license", "ISLICENSE", "application=:app");

		MboRemote lic = null;
		if (licSet.isEmpty())
		{
			// A new license row takes its APPLICATION from the record's APP value.
			lic = licSet.add();
			lic.setValue("APPLICATION", vLic.getString("APP"));
		}
		else
		{
			lic = licSet.getMbo(0);
		}
		lic.setValueNull("LICENSE", 1L);
		lic.setValue("LICENSE", vLic.getString("LICENSE"));
		lic.setValue("UPDATEDATE", MXServer.getMXServer().getDate());
		licSet.save();
		// The dialogok event is handled as an OK press on the current page.
		return WebClientRuntime.sendEvent(new WebClientEvent("dialogok", app.getCurrentPageId(), null, clientSession));
	}
}
