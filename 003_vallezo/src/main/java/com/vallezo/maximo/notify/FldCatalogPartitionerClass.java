/*
 * Validates a class name used to partition a catalog's records. InformerClassUtils.loadClass loads
 * the class, which must implement CatalogPartitioner. The class is then created with newInstance
 * and asked whether validForObject accepts the record's OBJECTNAME. A missing class, a class that
 * cannot be instantiated, a wrong type and an inapplicable class each raise an InformerException
 * with their own key. Setting a non-null value clears PARTITIONBYATTR. The lookup lists
 * ISNOTIFYCLASSES rows and copies NAME.
 */
package com.vallezo.maximo.notify;

import com.vallezo.maximo.notify.err.InformerException;
import com.vallezo.maximo.notify.queue.catalog.CatalogPartitioner;
import com.vallezo.maximo.notify.util.InformerClassUtils;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.util.MXException;

/**
 * FldCatalogPartitionerClass
 *
 * If value entered, then it is verified to be indeed the right type of class to handle that object.
 */
@SuppressWarnings("serial")
public class FldCatalogPartitionerClass extends MboValueAdapter {
	public FldCatalogPartitionerClass(MboValue mv) {
		super(mv);
	}

	@Override
	public void validate()
		throws MXException, java.rmi.RemoteException {

		MboValue thisValue = this.getMboValue();

		if (thisValue.isNull()){
			return;
		}

		String specifiedClassname = thisValue.getString();
		String catalogObjectName = this.getMboValue("OBJECTNAME").getString();

		try {

			Class<?> partitionerClass = InformerClassUtils.loadClass(specifiedClassname);
			// The type is checked before the cast below, so a class of the wrong type gets
			// classNotOfType rather than a ClassCastException.
			if (!CatalogPartitioner.class.isAssignableFrom(partitionerClass)) {
				throw new InformerException("classNotOfType", new String[] {
						specifiedClassname, CatalogPartitioner.class.getName() });
			}

			// newInstance needs an accessible no-argument constructor; failures there map to
			// classUninstantiable below.
			CatalogPartitioner partitioner = (CatalogPartitioner) partitionerClass.newInstance();
			// Example: a partitioner whose validForObject("WORKORDER") is false fails with
			// partitionerInapplicable, naming the class and WORKORDER.
			if (!partitioner.validForObject(catalogObjectName)) {
				throw new InformerException("partitionerInapplicable", new String[] {
						specifiedClassname, catalogObjectName });
			}
		} catch (ClassNotFoundException e) {
			throw new InformerException("classNotFound", new String[] {
					specifiedClassname }, e);
		} catch (IllegalAccessException e) {
			throw new InformerException("classUninstantiable", new String[] { specifiedClassname }, e);
		} catch (InstantiationException e) {
			throw new InformerException("classUninstantiable", new String[] { specifiedClassname }, e);
		}
	}

	@Override
	public void action()
	throws MXException, java.rmi.RemoteException {
		MboValue ourValue = this.getMboValue();
		if(ourValue.isModified()){
			if (!ourValue.isNull()) {
				// Only a changed, non-null class clears the attribute; clearing the class leaves
				// PARTITIONBYATTR untouched.
				this.getMboValue("PARTITIONBYATTR").setValueNull();
			}
		}
	}

	public boolean hasList() {
		return true;
	}

	public void setValueFromLookup(MboRemote sourceMbo)
		throws MXException, java.rmi.RemoteException {
		this.getMboValue().setValue(sourceMbo.getString("NAME"));
	}

	public MboSetRemote getList()
		throws RemoteException, MXException {
		MboSetRemote lookupSet = this.getMboValue().getMbo().getMboSet("$partitionerLookup", "ISNOTIFYCLASSES");
		// reset makes the lookup set fetch its rows again rather than reuse ones already held.
		lookupSet.reset();
		return lookupSet;
	}
	
}
