/*
 * Holds a snapshot of a catalog's name, id, notify id and object name, together with a
 * registration id and a subject supplied by the caller.
 */
package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.util.MXException;

public class CatalogEventRegistration {

	private long catalogId;
	private String catalogName;
	private String objectName;
	private long notifyId;
	private int regId;
	private String subject;

	/**
	 * A null catalog is rejected with IllegalStateException; the catalog values are read once here
	 * and never refreshed.
	 */
	public CatalogEventRegistration(CatalogRemote catalog,int regId,String subject) throws MXException, RemoteException {
		super();
		if(catalog == null){
			throw new IllegalStateException("The catalog cannot be null.");
		}
		this.catalogName = catalog.getString("CATALOG");
		this.notifyId = catalog.getLong("NOTIFYID");
		this.catalogId = catalog.getUniqueIDValue();
		this.objectName = catalog.getString("OBJECTNAME");
		this.subject = subject;
		this.regId = regId;
	}
	
	/**
	 * @return the catalogId
	 */
	public long getCatalogId() {
		return catalogId;
	}

	/**
	 * @return the catalogName
	 */
	public String getCatalogName() {
		return catalogName;
	}

	/**
	 * @return the objectName
	 */
	public String getObjectName() {
		return objectName;
	}

	/**
	 * @return the notifyId
	 */
	public long getNotifyId() {
		return notifyId;
	}

	/**
	 * @return the regId
	 */
	public int getRegId() {
		return regId;
	}

	/**
	 * @return the subject
	 */
	public String getSubject() {
		return subject;
	}

	/**
	 * Equality rests on the catalog id alone, so two registrations for the same catalog are equal
	 * even when their registration ids or subjects differ.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof CatalogEventRegistration) {
			return (((CatalogEventRegistration) obj).getCatalogId() == catalogId);
		}
		return false;
	}

}
