/*
 * Validates and fills an attribute name on a child record whose owner carries OBJECTNAME.
 * Validation rejects a name that another row in the same set already uses, unless that row is
 * marked for deletion. It then requires MboUtilKt.getNaryMboValueInfo to resolve the name on the
 * owner's object. The action copies the attribute's title into TITLE and passes the record to
 * FldAttributeType.determineAttributeType. The lookup lists MAXATTRIBUTECFG rows and copies back
 * ATTRIBUTENAME.
 */
package com.vallezo.maximo.notify;

import com.vallezo.maximo.notify.util.MboSetIterator;
import com.vallezo.maximo.notify.util.MboUtilKt;
import com.vallezo.maximo.notify.virtual.FldAttributeType;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.mbo.MboValueInfo;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

@SuppressWarnings("serial")
public class FldAttribute extends MboValueAdapter {
	public FldAttribute(MboValue mbv) {
		super(mbv);
	}

	@Override
	public void validate()
		throws MXException, java.rmi.RemoteException {
		Mbo ourMbo = (Mbo)this.getMboValue().getMbo();
		MboRemote owner = ourMbo.getOwner();
		// With no owner there is nothing to check against, so every check is skipped, including
		// the duplicate check.
		if (owner == null) {
			return;
		}
		MboSetIterator attributeItr = new MboSetIterator(ourMbo.getThisMboSet());
		for (MboRemote attr = attributeItr.moveFirst(); attr != null; attr = attributeItr.moveNext()) {
			// Rows marked for deletion are skipped, so a name freed by a pending delete can be
			// used again; the record itself is excluded by equals.
			if (!attr.toBeDeleted() && !ourMbo.equals(attr)) {
				// The match ignores case, so "status" clashes with another live row holding
				// "STATUS".
				if (this.getMboValue().getString().equalsIgnoreCase(attr.getString("ATTRIBUTENAME"))) {
					throw new MXApplicationException("informer", "duplicateName", new String[]{"attribute", this.getMboValue().getString()});
				}
			}
		}
		String objectName = owner.getString("OBJECTNAME");
		// A blank or whitespace-only OBJECTNAME on the owner is an error (missingCatalogObject),
		// not a reason to skip the check.
		if (objectName != null && objectName.trim().length() > 0) {
			String attributeString = this.getMboValue().getString();
			MboValueInfo valueInfo = MboUtilKt.getNaryMboValueInfo(objectName, attributeString);
			if (valueInfo == null) {
				String[] args = {attributeString, objectName};
				throw new MXApplicationException("informer", "invalidObjectAttribute", args);
			}
		} else {
			throw new MXApplicationException("informer", "missingCatalogObject");
		}
	}

	@Override
	public void action()
		throws MXException, java.rmi.RemoteException {
		// Requires an owner: the object name is read from it here without the null check that
		// validate makes.
		String objectName = this.getMboValue().getMbo().getOwner().getString("OBJECTNAME");
		MboSetRemote set;
		if (objectName != null && objectName.trim().length() > 0) {
			// The "$" plus lowercased object name relationship with clause "1=1" supplies a set of
			// that object; only its getName() is used, to resolve the attribute.
			set = this.getMboValue().getMbo().getMboSet("$" + objectName.toLowerCase(), objectName, "1=1");
			MboValueInfo valueInfo = MboUtilKt.getNaryMboValueInfo(set.getName(), this.getMboValue().getString());
			// TITLE changes only when the attribute resolves, otherwise it keeps its old value;
			// NOACCESSCHECK lets it be written even when read-only.
			if (valueInfo !=null){
				this.getMboValue("TITLE").setValue(valueInfo.getTitle(), MboConstants.NOACCESSCHECK);
			}
		}
		// Runs even when OBJECTNAME is blank and no title was set.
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
		// The :objectname bind resolves against this record's own OBJECTNAME, not the owner's.
		return this.getMboValue().getMbo().getMboSet("$maxattributecfg", "MAXATTRIBUTECFG", "objectname=:objectname");
	}
}
