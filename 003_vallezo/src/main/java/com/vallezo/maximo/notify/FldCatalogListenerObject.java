/*
 * Domain for a listener's object name, checked against MAXOBJECT. A non-null value unlocks
 * WHERECLAUSE and RELATIONSHIP; a null value clears and locks both. The action then looks in
 * MAXRELATIONSHIP for a relationship from this object to the catalog's object whose name equals
 * the object name, and if one exists it puts that name in RELATIONSHIP. The lookup uses the
 * isinformermaxobjectcfg dialog, sorted by objectname descending.
 */
package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboConstants;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class FldCatalogListenerObject extends MAXTableDomain
{
	public FldCatalogListenerObject(MboValue mbv)
	{
		super(mbv);
		String[] target =
		{ "objectname" };
		String[] source =
		{ "objectname" };
		this.setKeyMap("maxobject", target, source);
		this.setListCriteria("1=1");
		this.setRelationship("MAXOBJECT", "objectname = :objectname");
	}

	@Override
	public void action()
	throws MXException, java.rmi.RemoteException {
		super.action();
		if (!this.getMboValue().isNull())
		{
			this.getMboValue("WHERECLAUSE").setReadOnly(false);
			this.getMboValue("RELATIONSHIP").setReadOnly(false);
		}
		else
		{
			// NOACCESSCHECK lets the values be cleared even if they are already read-only;
			// clearing comes before locking.
			this.getMboValue("WHERECLAUSE").setValueNull(MboConstants.NOACCESSCHECK);
			this.getMboValue("WHERECLAUSE").setReadOnly(true);
			this.getMboValue("RELATIONSHIP").setValueNull(MboConstants.NOACCESSCHECK);
			this.getMboValue("RELATIONSHIP").setReadOnly(true);
		}
		// Example: with object WORKORDER, if MAXRELATIONSHIP has parent WORKORDER, child equal to
		// the catalog's object and name WORKORDER, RELATIONSHIP becomes WORKORDER.
		MboSetRemote relSet = this.getMboValue().getMbo().getMboSet("$checkrelset", "MAXRELATIONSHIP", "child = :catalog.objectname and parent =:objectname and name = :objectname");
		if (!relSet.isEmpty())
		{
			this.getMboValue("RELATIONSHIP").setValue(this.getMboValue().getString());
		}
	}

	@Override
	public MboSetRemote getList()
	throws MXException, RemoteException
	{
		MboSetRemote set = super.getList();
		set.setOrderBy("objectname desc");
		return set;
	}

	public String getLookupName()
	throws MXException, java.rmi.RemoteException
	{
		return "isinformermaxobjectcfg";
	}

	@Override
	public void validate() throws MXException, RemoteException {
		if (!this.getMboValue().isNull())
		{
			// This explicit query raises the informer message invalidcatrelobj before the domain's
			// own check in super.validate runs.
			MboSetRemote set = this.getMboValue().getMbo().getMboSet("$maxobjectval", "MAXOBJECT", "objectname = :objectname");
			if (set.isEmpty())
			{
				String[] args =
				{ this.getMboValue().getString() };
				throw new MXApplicationException("informer", "invalidcatrelobj", args);
			}

		}
		super.validate();
	}

	public boolean hasList()
	{
		return true;
	}
}
