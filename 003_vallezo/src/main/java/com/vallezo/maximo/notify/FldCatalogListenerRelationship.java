/*
 * Domain for a listener's relationship name. Its list and standard validation use MAXRELATIONSHIP
 * rows whose parent is the listener's OBJECTNAME and whose child is the catalog's OBJECTNAME.
 * Choosing a relationship clears WHERECLAUSE before the standard action. Validation finds the
 * enclosing ISCATALOG record through MboUtil.findOwnerOfType. If that record is being added,
 * validation runs its own query with the catalog's object name passed as a literal; otherwise the
 * standard domain check runs.
 */
package com.vallezo.maximo.notify;

import com.vallezo.maximo.notify.util.MboUtil;

import java.rmi.RemoteException;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class FldCatalogListenerRelationship extends MAXTableDomain
{
	public FldCatalogListenerRelationship(MboValue mbv)
	{
		super(mbv);

		String[] target =
		{ "relationship" };
		String[] source =
		{ "name" };

		// The chosen row's name is copied into this record's relationship field.
		this.setKeyMap("maxrelationship", target, source);
		this.setListCriteria("child = :catalog.objectname and parent =:objectname");
		this.setRelationship("MAXRELATIONSHIP", "child = :catalog.objectname and parent =:objectname and name = :relationship");
	}

	@Override
	public void action()
	throws MXException, java.rmi.RemoteException {
		if (!this.getMboValue().isNull())
		{
			// Works in pair with FldCatalogListenerClause, which clears RELATIONSHIP when a where
			// clause is set.
			this.getMboValue("WHERECLAUSE").setValueNull();
		}
		super.action();
	}

	@Override
	public MboSetRemote getList()
	throws MXException, RemoteException
	{
		return super.getList();
	}

	public String getLookupName()
	throws MXException, java.rmi.RemoteException
	{
		return "isinformerrelationship";
	}

	@Override
	public void validate()
	throws MXException, java.rmi.RemoteException {
		if (!this.getMboValue().isNull())
		{
			MboRemote catalog = MboUtil.findOwnerOfType(this.mboValue.getMbo(), "ISCATALOG");
			if (catalog != null && catalog.toBeAdded())
			{
				// A new catalog is not saved yet, so check the relationship against its object directly
				Mbo mbo = (Mbo)this.getMboValue().getMbo();
				String catalogObject = catalog.getString("OBJECTNAME");
				// Here :objectname and :relationship still bind to this record; only the child
				// comes from the new catalog. Example: parent WORKORDER, relationship WOLABOR and
				// catalog object LABTRANS must match one MAXRELATIONSHIP row.
				SqlFormat sqlf = new SqlFormat(mbo, "child = :1 and parent = :objectname and name = :relationship");
				sqlf.setObject(1, "MAXRELATIONSHIP", "CHILD", catalogObject);
				MboSetRemote set = mbo.getMboSet("$maxrelationshipval", "MAXRELATIONSHIP", sqlf.format());
				if (set.isEmpty())
				{
					// The message arguments are, in order: the relationship, the catalog's object
					// and the listener's object.
					String[] args =
							{ this.getMboValue().getString(), catalogObject,
									this.getMboValue("OBJECTNAME").getString() };
					throw new MXApplicationException("informer", "invalidcatrel", args);
				}

			} else
			{
				super.validate();
			}
		}
		else
		{
			// A null value is left to the standard domain validation.
			super.validate();
		}
	}

	public boolean hasList()
	{
		return true;
	}

}
