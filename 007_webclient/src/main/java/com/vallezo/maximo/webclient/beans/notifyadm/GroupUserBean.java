package com.vallezo.maximo.webclient.beans.notifyadm;

import com.vallezo.maximo.notify.NotifyServiceRemote;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.webclient.system.beans.AppBean;
import psdi.webclient.system.beans.DataBean;

/**
 * Bean for a group's user table. Copies user records, or the users of
 * Maximo groups, into the group's user set.
 */
public class GroupUserBean extends DataBean
{
	/**
	 * The source userid goes into relateduserid of the group's user rows. Nothing is saved here.
	 */
	public void copyUsersToGroup(MboSetRemote userSet) throws MXException, RemoteException
	{
		//Copy the user ids into the group's user set.
		MboSetRemote notifyGroupUserSet = this.getMboSet();
		String[] srcAttributes = new String[]{"userid"};
		String[] destAttributes = new String[]{"relateduserid"};
		notifyGroupUserSet.copy(userSet, srcAttributes, destAttributes);
		//Display the newly added records.
		this.reloadTable();
	}

	/**
	 * Adds the users of the given Maximo groups to this group through the NOTIFY service, then
	 * reports how many were found.
	 */
	public void copyMaximoGroups(MboSetRemote groupSet) throws MXException, RemoteException
	{
	    //Save the current application's record.
	    AppBean parentBean = (AppBean)clientSession.getCurrentApp().getAppBean();
	    // The application record is saved before the service call, so pending edits are committed
	    // even when no user is added.
	    parentBean.SAVE();
	    
	    //Get MboSet.
	    MboSetRemote groupUsers = this.getMboSet();

		//Get server remote object.
	    MXServer mxServer = MXServer.getMXServer();
	    NotifyServiceRemote notifyRemote = (NotifyServiceRemote) mxServer.lookup("NOTIFY");

	    //Copy group users.
		int foundUserCount = notifyRemote.copyMaximoGroups(app.getAppBean().getMbo(), groupUsers, groupSet);
		
		//Refresh user table.
	    this.reloadTable();
		// A count of zero shows a warning instead of the confirmation. The confirmation shows the
		// count and the owner's GROUPNAME.
		if(foundUserCount > 0)
		{
			String[] args = {String.valueOf(foundUserCount), groupUsers.getOwner().getString("GROUPNAME")}; 
			creatingEvent.getWebClientSession().showMessageBox(creatingEvent, "informer", "confirmGUAdded", args);
		}
		else
		{
			creatingEvent.getWebClientSession().showMessageBox(creatingEvent, "informer", "warnGUNotAdded", null);
		}
	}
}
