/*
 * Makes SCOPE, DATA and ALL behave like radio buttons: turning one on clears the other two, and
 * turning one off sets it straight back to true.
 */
package com.vallezo.maximo.notify.virtual;

import java.rmi.RemoteException;

import psdi.mbo.MboConstants;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.util.MXException;

/**
 * Keeps the reconcile type flags mutually exclusive on an mbo.
 */

public class FldCatalogReconcileType extends MboValueAdapter {

	static final String[] exclusiveFieldNames = { "SCOPE", "DATA", "ALL" };

	public FldCatalogReconcileType(MboValue mbv) {
		super(mbv);
	}

	@Override
	public void action() throws MXException, RemoteException {
		super.action();
		if (getMboValue().getBoolean()) {
			for (String fieldName : exclusiveFieldNames) {
				if (!fieldName.equals(getMboValue().getName())) {
					// NOACTION keeps these updates from running the other fields' actions in turn.
					getMboValue(fieldName).setValue(false, MboConstants.NOACTION);
				}
			}
		} else {
			getMboValue().setValue(true, MboConstants.NOACTION);
		}
	}
}
