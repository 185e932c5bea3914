/*
 * Field for the attribute used to partition a catalog. A null value passes validation. Any other
 * value must resolve through MboUtilKt.getNaryMboValueInfo on the record's own OBJECTNAME. Setting
 * a non-null value clears PARTITIONERCLASS, while FldCatalogPartitionerClass clears this field
 * when a class is set. So after either edit, at most one of the two holds a value. The lookup
 * lists MAXATTRIBUTE rows for the record's objectname.
 */
package com.vallezo.maximo.notify;

import com.vallezo.maximo.notify.util.MboUtilKt;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.mbo.MboValueInfo;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

@SuppressWarnings("serial")
public class FldCatalogPartitionByAttr extends MboValueAdapter {
	public FldCatalogPartitionByAttr(MboValue mv) {
		super(mv);
	}

	@Override
	public void validate()
		throws MXException, java.rmi.RemoteException {
		MboValue ourValue = this.getMboValue();
		// Null means no partitioning by attribute and needs no object.
		if(ourValue.isNull()){
			return;
		}
		Mbo ourMbo = (Mbo)this.getMboValue().getMbo();
		String objectName = ourMbo.getString("OBJECTNAME");
		if (objectName != null && objectName.trim().length() > 0) {
			String attributeName = ourValue.getString();
			MboValueInfo valueInfo = MboUtilKt.getNaryMboValueInfo(objectName, attributeName);
			if (valueInfo == null) {
				String[] args = {attributeName, objectName};
				throw new MXApplicationException("informer", "invalidObjectAttribute", args);
			}
		} else {
			// A value entered while OBJECTNAME is blank is rejected with missingCatalogObject.
			throw new MXApplicationException("informer", "missingCatalogObject");
		}
	}

	@Override
	public void action()
	throws MXException, java.rmi.RemoteException {
		MboValue ourValue = this.getMboValue();
		// The clear happens only when this value actually changed and is not null, so clearing
		// this field leaves PARTITIONERCLASS alone.
		if(ourValue.isModified()){
			if (!ourValue.isNull()) {
				this.getMboValue("PARTITIONERCLASS").setValueNull();
			}
		}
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
		return this.getMboValue().getMbo().getMboSet("$maxattribute", "MAXATTRIBUTE", "objectname = :objectname");
	}
}
