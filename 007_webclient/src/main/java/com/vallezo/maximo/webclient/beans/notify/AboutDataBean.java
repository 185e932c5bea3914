/*
 * Fills the single record of the About dialog with the product version and three system-level
 * settings, then redisplays it. initialize creates that record when the set is empty, or refreshes
 * it when the set holds exactly one record. getMaxVarValue reads each setting through the server's
 * MAXVARS service.
 */
package com.vallezo.maximo.webclient.beans.notify;

import com.vallezo.maximo.notify.util.NotifyUtil;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.server.MaxVarServiceRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

public class AboutDataBean extends DataBean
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

		MboRemote mbo = null;

		if ((set.isEmpty()))
		{
			mbo = set.add();
			mbo.setValue("VERSION", NotifyUtil.getVersion());
			mbo.setValue("PRIVACYPOLICY", getMaxVarValue("ISPRIVACYPOLICY", "SYSTEM"));
			mbo.setValue("USERMANUAL", getMaxVarValue("ISUSERMANUAL", "SYSTEM"));
			mbo.setValue("WIKIPAGE", getMaxVarValue("ISWIKIPAGE", "SYSTEM"));
		}
		else if ((set.getMbo(0) != null) && (set.getMbo(1) == null))
		{
			mbo = set.getMbo(0);
			mbo.setValue("VERSION", NotifyUtil.getVersion());
			mbo.setValue("PRIVACYPOLICY", getMaxVarValue("ISPRIVACYPOLICY", "SYSTEM"));
			mbo.setValue("USERMANUAL", getMaxVarValue("ISUSERMANUAL", "SYSTEM"));
			mbo.setValue("WIKIPAGE", getMaxVarValue("ISWIKIPAGE", "SYSTEM"));
		}

		// Reloading the table makes the values just set show up in the dialog.
		super.reloadTable();

	}
	public static String getMaxVarValue(String varName, String orgSite)
	{
		// A failed lookup, a null service or a read error all give the text "Unretrievable"
		// instead of an exception, so the dialog still opens.
		String rc = "Unretrievable";

		try
		{
			MaxVarServiceRemote mvs = (MaxVarServiceRemote) MXServer.getMXServer().lookup("MAXVARS");
			rc = mvs.getString(varName, orgSite);
		}
		catch (NullPointerException | RemoteException | MXException e)
		{
			rc = "Unretrievable";
		}

		return rc;
	}
}
