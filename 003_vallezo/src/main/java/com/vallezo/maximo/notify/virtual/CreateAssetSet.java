/*
 * Creates a real asset from the first row of this non-persistent set when execute runs. Site,
 * asset number, location and item are copied from the row, and name and serial number from the
 * owner. People whose users appear in the session history for the owner's unique id are linked to
 * the new asset as users. The owner then stores the new asset's unique id, and the owner's set is
 * saved.
 */
package com.vallezo.maximo.notify.virtual;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.NonPersistentMboSet;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * This class provides the means to allow a non-persistent mbo to execute code
 * when the save() method is called on it.
 */
public class CreateAssetSet extends NonPersistentMboSet {
	private static final long serialVersionUID = 2007230788032595439L;

	public CreateAssetSet(MboServerInterface ms) throws RemoteException {
		super(ms);
	}

	@Override
	protected Mbo getMboInstance(MboSet set) throws MXException, RemoteException {
		return new CreateAsset(set);
	}
	
	@Override
	public void execute() throws RemoteException, MXException {
		// Only the first row is used; when there is none, nothing happens.
		MboRemote asset = getMbo(0);
		if (asset != null) {
			MboRemote newAsset = asset.getMboSet("$asset","ASSET","").add();
			if (!asset.isNull("SITEID")) {
				newAsset.setValue("SITEID", asset.getString("SITEID"), 2L);
			}
			// With no asset number on the row, one is generated by autokey. If that still leaves
			// it blank, the request fails with the assetNumberRequired message.
			if (asset.isNull("ASSETNUM")) {
				newAsset.generateAutoKey();
				if (newAsset.isNull("ASSETNUM")) {
					throw new MXApplicationException("informer", "assetNumberRequired");
				}
			} else {
				newAsset.setValue("ASSETNUM", asset.getString("ASSETNUM"));
			}
			newAsset.setValue("LOCATION", asset.getString("LOCATION"));
			if (!asset.isNull("ITEMNUM")) {
				newAsset.setValue("ITEMNUM", asset.getString("ITEMNUM"));
			}
			newAsset.setValue("DESCRIPTION", getOwner().getString("NAME"));
			newAsset.setValue("SERIALNUM",getOwner().getString("SERIALNUM"));
			// The status is the external value that the LOCASSETSTATUS domain maps from the
			// internal OPERATING value, so a renamed operating status is still applied.
			String operatingStatus = MXServer.getMXServer().getMaximoDD().getTranslator().toExternalDefaultValue("LOCASSETSTATUS", "OPERATING", newAsset);
			newAsset.setValue("STATUS", operatingStatus, 2L);
			
			// The owner's unique id is bound as the device id, and each matching person gets an
			// ASSETUSERCUST row marked as a user.
			SqlFormat sqlf = new SqlFormat("personid in (select personid from maxuser where userid in (select userid from issessionhistory where deviceid = :1))");
			sqlf.setLong(1,getOwner().getUniqueIDValue());
			MboSetRemote personSet = asset.getMboSet("$person","PERSON",sqlf.format());
			for (MboRemote person = personSet.moveFirst();person!=null;person=personSet.moveNext()) {
				MboRemote assetCust = newAsset.getMboSet("ASSETUSERCUST").add();
				assetCust.setValue("PERSONID",person.getString("PERSONID"));
				assetCust.setValue("ISUSER",true);
			}
			
			getOwner().setValue("ASSETID",newAsset.getUniqueIDValue());
			getOwner().getThisMboSet().save();
		}
	}
}
