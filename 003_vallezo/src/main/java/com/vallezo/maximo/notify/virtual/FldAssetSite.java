/*
 * Validates and reacts to the site field of an asset-creation record. Validation first runs the
 * standard site checks. Then, like the asset-number field, it rejects a number and site pair that
 * already exists, and it checks only when a number is set. After a site change, a location that
 * has no LOCATIONS row at the new site is cleared.
 */
package com.vallezo.maximo.notify.virtual;

import com.vallezo.maximo.notify.util.NotifyUtil;

import java.rmi.RemoteException;

import psdi.app.site.FldSiteID;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * This class provides validations for a particular attribute on an mbo.
 */

public class FldAssetSite extends FldSiteID {

	public FldAssetSite(MboValue mbv) throws MXException {
		super(mbv);
	}

	@Override
	public void validate() throws RemoteException, MXException {
		super.validate();
		if (!getMboValue().isNull()) {
			SqlFormat sqlf = null;
			if (!getMboValue("ASSETNUM").isNull()) {
				sqlf = new SqlFormat("assetnum = :1 and siteid = :2");
				sqlf.setObject(1, "ISCREATEASSET", "ASSETNUM", getMboValue("ASSETNUM").getString());
				sqlf.setObject(2, "ISCREATEASSET", "SITEID", getMboValue("SITEID").getString());
				MboSetRemote assetSet = null;
				try {
					assetSet = getMboValue().getMbo().getMboSet("$asset", "ASSET", sqlf.format());
					if (!assetSet.isEmpty()) {
						String[] args = {getMboValue("ASSETNUM").getString(), getMboValue("SITEID").getString()};
						throw new MXApplicationException("informer", "assetExists", args);
					}
				} finally {
					NotifyUtil.closeAndCleanup(assetSet);
				}
			}
		}
	}

	@Override
	public void action() throws RemoteException, MXException {
		// This runs only when both the site and a location are set. For example, location A1 is
		// cleared when the new site has no LOCATIONS row for A1.
		if (!getMboValue().isNull() && !getMboValue("LOCATION").isNull()) {
			SqlFormat sqlf = new SqlFormat("location = :1 and siteid = :2");
			sqlf.setObject(1,"LOCATIONS","LOCATION",getMboValue("LOCATION").getString());
			sqlf.setObject(2,"LOCATIONS","SITEID",getMboValue().getString());
			MboSetRemote checkSet = getMboValue().getMbo().getMboSet("$locations","LOCATIONS",sqlf.format());
			checkSet.reset();
			if (checkSet.isEmpty()) {
				getMboValue("LOCATION").setValueNull();
			}
		}
	}
}
