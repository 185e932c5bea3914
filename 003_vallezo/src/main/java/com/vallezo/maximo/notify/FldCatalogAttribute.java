/*
 * Validates an attribute name on a child of a catalog record. The name must be unique among the
 * set's rows not marked for deletion, ignoring case. It must also resolve through
 * MboUtilKt.getNaryMboValueInfo on the owner's OBJECTNAME. The action only passes the record to
 * FldAttributeType.determineAttributeType; no title is copied. The lookup lists MAXATTRIBUTECFG
 * rows for the owner's object and copies ATTRIBUTENAME back.
 */
package com.vallezo.maximo.notify;

import com.vallezo.maximo.notify.util.MboSetIterator;
import com.vallezo.maximo.notify.util.MboUtilKt;
import com.vallezo.maximo.notify.virtual.FldAttributeType;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.mbo.MboValueInfo;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

@SuppressWarnings("serial")
public class FldCatalogAttribute extends MboValueAdapter {
	public FldCatalogAttribute(MboValue mv) {
		super(mv);
	}

	@Override
	public void validate()
		throws MXException, java.rmi.RemoteException {
		Mbo ourMbo = (Mbo)this.getMboValue().getMbo();
		MboRemote owner = ourMbo.getOwner();
		// Without an owner, neither uniqueness nor existence is checked.
		if (owner == null) {
			return;
		}
		MboSetIterator attributeItr = new MboSetIterator(ourMbo.getThisMboSet());
		for (MboRemote attr = attributeItr.moveFirst(); attr != null; attr = attributeItr.moveNext()) {
			if (!attr.toBeDeleted() && !ourMbo.equals(attr)) {
				// Example: "wonum" is rejected when another row not marked for deletion already
				// holds "WONUM".
				if (this.getMboValue().getString().equalsIgnoreCase(attr.getString("ATTRIBUTENAME"))) { 
					throw new MXApplicationException("informer", "duplicateName", new String[]{"attribute", this.getMboValue().getString()});
				}
			}
		}
		String objectName = owner.getString("OBJECTNAME");
		if (objectName != null && objectName.trim().length() > 0) {
			String attributeString = this.getMboValue().getString();
			MboValueInfo valueInfo = MboUtilKt.getNaryMboValueInfo(objectName, attributeString);
			if (valueInfo == null) {
				String[] args = {attributeString, objectName};
				throw new MXApplicationException("informer", "invalidObjectAttribute", args);
			}
		} else {
			// An owner with a blank object name makes every value invalid here.
			throw new MXApplicationException("informer", "missingCatalogObject");
		}
	}

	@Override
	public void action()
		throws MXException, java.rmi.RemoteException {
			FldAttributeType.determineAttributeType(this.getMboValue().getMbo());
	}

	public boolean hasList() {
		return true;
	}

	public void setValueFromLookup(MboRemote sourceMbo)
		throws MXException, java.rmi.RemoteException {
		this.getMboValue().setValue(sourceMbo.getString("ATTRIBUTENAME"));
	}

	public MboSetRemote getList()
		throws RemoteException, MXException {
		MboRemote catalog = this.getMboValue().getMbo().getOwner();
		if (catalog != null) {
			SqlFormat sqlf = new SqlFormat("objectname=:1");
			// setObject formats the owner's OBJECTNAME as a MAXATTRIBUTECFG.OBJECTNAME value, so
			// the clause carries the owner's object as a literal rather than a bind on this
			// record.
			sqlf.setObject(1, "MAXATTRIBUTECFG", "OBJECTNAME", catalog.getString("OBJECTNAME"));
			return this.getMboValue().getMbo().getMboSet("$maxattributecfg", "MAXATTRIBUTECFG", sqlf.format());
		} else {
			// With no owner, the object name is bound through the relationship named catalog
			// instead.
			return this.getMboValue().getMbo().getMboSet("$maxattributecfg", "MAXATTRIBUTECFG", "objectname=:catalog.objectname");
		}
	}
}
