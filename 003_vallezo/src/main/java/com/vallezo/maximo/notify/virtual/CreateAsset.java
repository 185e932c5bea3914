package com.vallezo.maximo.notify.virtual;

import java.rmi.RemoteException;

import psdi.mbo.MboSet;
import psdi.mbo.NonPersistentMbo;

/**
 * This encapsulates the information required for this mbo.
 */
public class CreateAsset extends NonPersistentMbo {
	private static final long serialVersionUID = 4508661603972323964L;

	/**
	 * Holds the input values that CreateAssetSet.execute copies into a new asset.
	 */
	public CreateAsset(MboSet ms) throws RemoteException {
		super(ms);
	}
}
