/*
 * Rejects an asset number that already names an asset at the site on the same record, raising
 * assetExists with the number and site as arguments. The check runs only when both the number and
 * the site are set. The temporary asset set is passed to closeAndCleanup in the finally block, so
 * this happens even when the error is thrown.
 */
package com.vallezo.maximo.notify.virtual;

import com.vallezo.maximo.notify.util.NotifyUtil;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * This class provides validations for a particular attribute on an mbo.
 */

public class FldAssetNumber extends MboValueAdapter{

	public FldAssetNumber(MboValue mbv) {
		super(mbv);
	}

	@Override
	public void validate() throws RemoteException, MXException {
		if (!getMboValue().isNull()) {
			SqlFormat sqlf = null;
			if (!getMboValue("SITEID").isNull()) {
				sqlf = new SqlFormat("assetnum = :1 and siteid = :2");
				sqlf.setObject(1, "ISCREATEASSET", "ASSETNUM", getMboValue().getString());
				sqlf.setObject(2, "ISCREATEASSET", "SITEID", getMboValue("SITEID").getString());
				MboSetRemote assetSet = null;
				try {
					assetSet = getMboValue().getMbo().getMboSet("$asset", "ASSET", sqlf.format());
					if (!assetSet.isEmpty()) {
						String[] args = {getMboValue().getString(), getMboValue("SITEID").getString()};
						throw new MXApplicationException("informer", "assetExists", args);
					}
				} finally {
					NotifyUtil.closeAndCleanup(assetSet);
				}
			}
		}
	}
}
