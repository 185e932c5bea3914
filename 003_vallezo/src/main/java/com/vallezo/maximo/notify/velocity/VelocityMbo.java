/*
 * Wraps one business object so that a single get(key) lookup returns either an attribute's string
 * value or, for keys starting with REL_, a wrapped related set. Related sets are built once per
 * relationship name and kept in a map for the life of the wrapper, so later lookups return the
 * same VelocityMboSet and its cursor.
 */
package com.vallezo.maximo.notify.velocity;

import java.rmi.RemoteException;
import java.util.HashMap;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

public class VelocityMbo {
	private MboRemote mbo;
	private HashMap<String, VelocityMboSet> relatedMbos = new HashMap<String, VelocityMboSet>();

	public VelocityMbo(MboRemote mbo) {
		this.mbo = mbo;
	}

	/**
	 * Non-String keys give null; a key such as "REL_ASSET" loses its four-character prefix and
	 * becomes getRelationship("ASSET").
	 */
	public Object get(Object key) throws MXException, RemoteException {
		if (key instanceof String) {
			String str = (String) key;
			if (str.startsWith("REL_")) {
				return getRelationship(str.substring(4));
			} else {
				return getString(str);
			}
		} else {
			return null;
		}
	}

	/**
	 * Attributes with type code 18 count as null when their byte content is empty; every other
	 * type uses the object's own null check.
	 */
	public boolean isNull(String attribute) throws RemoteException, MXException {
		int type = mbo.getThisMboSet().getMboSetInfo().getMboValueInfo(attribute).getTypeAsInt();
		if (type == 18) {
			return mbo.getBytes(attribute).length == 0;
		} else {
			return mbo.isNull(attribute);
		}
	}

	public String getString(String attribute) throws MXException, RemoteException {
		return mbo.getString(attribute);
	}
	
	public VelocityMboSet getRelationship(String relationship) throws MXException, RemoteException {
		if (!relatedMbos.containsKey(relationship)) {
			relatedMbos.put(relationship, new VelocityMboSet(mbo.getMboSet(relationship)));
		}
		return relatedMbos.get(relationship);
	}
}
