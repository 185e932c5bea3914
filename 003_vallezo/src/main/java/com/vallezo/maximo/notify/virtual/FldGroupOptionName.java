package com.vallezo.maximo.notify.virtual;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
Verify that the option name of this group option point to a valid option name of the referenced user group.
*/
public class FldGroupOptionName extends MboValueAdapter {

	public FldGroupOptionName(MboValue mbv) {
		super(mbv);
	}
	
	/*
	* if value is initialized from lookup, take the option name of the selected record.
	*/
	public void setValueFromLookup(MboRemote sourceMbo) throws MXException, RemoteException 
	{
		if (sourceMbo != null)
			getMboValue().setValue(sourceMbo.getString("OPTIONNAME"));
	}
	
	@Override
	public void action() throws MXException, RemoteException 
	{
		super.action();
		
		// NOTIFYOPTIONID always follows the option name. It is set to the matching ISNOTIFYOPTION
		// of the owner's notification, and cleared when the name is empty, there is no owner or
		// nothing matches.
		if (!getMboValue().isNull()) 
		{
			MboRemote owner = getMboValue().getMbo().getOwner();
			if (owner != null) 
			{
				long notifyid = owner.getLong("NOTIFYID");
				// The lookup is limited by the owner's NOTIFYID, so the same option name under
				// another notification is never picked.
				SqlFormat sqlf = new SqlFormat("optionname = :1 and notifyid = :2");
				sqlf.setObject(1, "ISNOTIFYOPTION", "OPTIONNAME", getMboValue().getString());
				sqlf.setLong(2, notifyid);
				MboSetRemote notifyoptionSet = getMboValue().getMbo().getMboSet("$isnotifyoption", "ISNOTIFYOPTION", sqlf.format());
				// reset makes the named set query again with the current name and NOTIFYID.
				notifyoptionSet.reset();
				if (!notifyoptionSet.isEmpty())
				{
					getMboValue("NOTIFYOPTIONID").setValue(notifyoptionSet.getMbo(0).getUniqueIDValue());
				}
				else 
				{
					getMboValue("NOTIFYOPTIONID").setValueNull();
				}
			}
			else 
			{
				getMboValue("NOTIFYOPTIONID").setValueNull();
			}
		}
		else 
		{
			getMboValue("NOTIFYOPTIONID").setValueNull();
		}
	}
	
	/*
	* initialize the option name from NOTIFYOPTIONID when the group option was retrieved from db
	*/
	@Override
	public void initValue() throws MXException, RemoteException {
		super.initValue();
		// Rows loaded from the database show their name through the NOTIFYOPTION relationship.
		// This runs after super.initValue so that call cannot overwrite it.
		if (!getMboValue("NOTIFYOPTIONID").isNull())
		{
			getMboValue().setValue(getMboValue().getMbo().getString("NOTIFYOPTION.OPTIONNAME"), 11L);
		}
	}

	/*
	* check that notifyoption is in isnotify
	*/
	@Override
	public void validate() throws MXException, RemoteException {
		// Without an owner no check is made. With one, a name that is not among the owner's
		// options raises invalidInformerOption with the name and the owner's NOTIFYNUM.
		MboRemote owner = getMboValue().getMbo().getOwner();
		if (owner != null) 
		{
			long notifyid = owner.getLong("NOTIFYID");
			SqlFormat sqlf = new SqlFormat("optionname = :1 and notifyid = :2");
			sqlf.setObject(1, "ISNOTIFYOPTION", "OPTIONNAME", getMboValue().getString());
			sqlf.setLong(2, notifyid);
			MboSetRemote notifyuserSet = getMboValue().getMbo().getMboSet("$isnotifyoption", "ISNOTIFYOPTION", sqlf.format());
			notifyuserSet.reset();
			if (notifyuserSet.isEmpty())
			{
				sqlf = new SqlFormat("notifyid = :1");
				sqlf.setLong(1, notifyid);
				MboSetRemote notifySet = getMboValue().getMbo().getMboSet("$isnotify", "ISNOTIFY", sqlf.format());
				notifySet.reset();
				String args[] = {getMboValue().getString(), notifySet.getMbo(0).getString("NOTIFYNUM")};
				throw new MXApplicationException("informer","invalidInformerOption", args);
			}
		}
		super.validate();
	}
	
	/*
	* provide a list of options that can be added to the user group.
	* options can not be duplicates
	*/
	@Override
	public boolean hasList() {
		return true;
	}
	@Override
	public MboSetRemote getList() throws RemoteException, MXException {
		MboRemote owner = getMboValue().getMbo().getOwner();
		if (owner != null)
		{
			long notifyid = owner.getLong("NOTIFYID");
			// Offers the owner's options minus those already linked to this NOTIFYGROUPID, so one
			// group never lists an option twice.
			SqlFormat sqlf = new SqlFormat("notifyid = :1 and notifyoptionid not in (select notifyoptionid from isnotifygroupoption where notifygroupid = :2)");
			sqlf.setLong(1, notifyid);
			sqlf.setLong(2, getMboValue("NOTIFYGROUPID").getLong());
			return getMboValue().getMbo().getMboSet("$isnotifyoptionlist", "ISNOTIFYOPTION", sqlf.format());
		}
		return null;
	}
	
}
