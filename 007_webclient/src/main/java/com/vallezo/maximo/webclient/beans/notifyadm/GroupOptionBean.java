package com.vallezo.maximo.webclient.beans.notifyadm;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

/**
 * Bean for a group's option table. Copies option records passed to it
 * into the group's option set.
 */
public class GroupOptionBean extends DataBean
{
	/**
	 * Copies only optionname from each record in optionSet into this group's option set. Nothing
	 * is saved here.
	 */
	public void copyOptionsToGroup(MboSetRemote optionSet) throws MXException, RemoteException
	{
		//Copy the option names into the group's option set.
		MboSetRemote notifyGroupOptionSet = this.getMboSet();
		String[] srcAttributes = new String[]{"optionname"};
		String[] destAttributes = new String[]{"optionname"};
		notifyGroupOptionSet.copy(optionSet, srcAttributes, destAttributes);
		//Display the newly added records.
		this.reloadTable();
	}
}
