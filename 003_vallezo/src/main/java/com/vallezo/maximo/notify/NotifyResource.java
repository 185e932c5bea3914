/*
 * Resource rows that can hang off a notification and be linked to sessions. init sets field flags
 * and add fills defaults. canDelete refuses while any session link exists. addToSession and
 * removeFromSession look up a session by its key and add or delete the ISSESSIONRESOURCE link,
 * saving that link set at once.
 */
package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class NotifyResource extends Mbo implements NotifyResourceRemote {
	public NotifyResource(MboSet ms) throws RemoteException {
		super(ms);
	}
	
	@Override
	public void init() throws MXException {
		super.init();
		
		// CREATEDATE and LANGCODE are always read-only; add writes them with NOACCESSCHECK to get
		// past this.
		setFieldFlag("CREATEDATE", MboConstants.READONLY, true);
		setFieldFlag("LANGCODE", MboConstants.READONLY, true);
		// Once saved, a resource's RESOURCETYPE can no longer change.
		if (!toBeAdded()) {
			String[] readOnlyAttributes = {
					"RESOURCETYPE"
					};
			setFieldFlag(readOnlyAttributes, MboConstants.READONLY, true);
		}
		setFieldFlag("RESOURCETYPE", MboConstants.REQUIRED, true);
		setFieldFlag("VERSION", MboConstants.REQUIRED, true);
		setFieldFlag("NAME", MboConstants.REQUIRED, true);
		
		try {
			MboRemote owner = getOwner();
			if (owner != null && owner.isBasedOn("ISNOTIFY")) {
				// ISANONYMOUS is only editable when the owning notification allows anonymous
				// access.
				if (!owner.getBoolean("ANONYMOUSACCESS")) {
					setFieldFlag("ISANONYMOUS", MboConstants.READONLY, true);
				}
			}
		} catch (RemoteException e) {
			// init may only throw MXException, so remote failures are wrapped.
			throw new MXApplicationException("system", "remoteexception", e);
		}
	}
	
	@Override
	public void add() throws MXException, RemoteException {
		super.add();
		
		// Without an ISNOTIFY owner the row is added with no NOTIFYID and no error.
		if (getOwner() != null && getOwner().isBasedOn("ISNOTIFY")) {
			this.setValue("NOTIFYID", getOwner().getUniqueIDValue());
		}
		this.setValue("CREATEDATE", MXServer.getMXServer().getDate(), MboConstants.NOACCESSCHECK);
		this.setValue("LANGCODE", getUserInfo().getLangCode(), MboConstants.NOACCESSCHECK);
		// These defaults fill the two required fields, so a new row passes the REQUIRED flags set
		// in init.
		this.setValue("RESOURCETYPE", "OTHER");
		this.setValue("VERSION", 0);
		
	}
	
	@Override
	public void canDelete() throws MXException, RemoteException {
		// Binds :notifyresourceid from this row, so any session still linked to this resource
		// blocks deletion with resourceInUse.
		if (!this.getMboSet("$NotifyResource", "ISSESSIONRESOURCE", "notifyresourceid = :notifyresourceid").isEmpty()) {
			throw new MXApplicationException("informer", "resourceInUse");
		}
		super.canDelete();
	}
	
	@Override
	public void addToSession(String sessionId) throws RemoteException, MXException {
		SqlFormat sqlf = new SqlFormat("sessionkey = :1");
		sqlf.setObject(1, "ISSESSION", "SESSIONKEY", sessionId);
		
		MboSetRemote sessionSet = getMboSet("$issession", "ISSESSION", sqlf.format());
		
		// An unknown session key throws invalidSession.
		if (sessionSet != null && !sessionSet.isEmpty()) {
			MboRemote session = sessionSet.getMbo(0);
			
			//Now that we know it is a valid session, is it already associated with this resource?
			sqlf = new SqlFormat("sessionid = :1 and notifyresourceid = :2");
			sqlf.setLong(1, session.getUniqueIDValue());
			sqlf.setLong(2, this.getUniqueIDValue());
			
			MboSetRemote sessionResourceSet = getMboSet("$isessionresource", "ISSESSIONRESOURCE", sqlf.format());
			sessionResourceSet.reset();
			// Adding is idempotent: a second call for the same session and resource finds the link
			// and does nothing.
			if (sessionResourceSet.isEmpty()) {
				
				MboRemote sessionResource = sessionResourceSet.add();
				sessionResource.setValue("SESSIONID", session.getUniqueIDValue());
			
				// The link set is saved on its own at once, not with this resource's save.
				sessionResourceSet.save();
			}
		} else {
			throw new MXApplicationException("informer", "invalidSession");
		}
	}
	
	@Override
	public void removeFromSession(String sessionId) throws RemoteException, MXException {
		SqlFormat sqlf = new SqlFormat("sessionkey = :1");
		sqlf.setObject(1, "ISSESSION", "SESSIONKEY", sessionId);
		
		MboSetRemote sessionSet = getMboSet("$issession", "ISSESSION", sqlf.format());
		
		// Removing also requires a valid session key; a known session with no link does nothing.
		if (sessionSet != null && !sessionSet.isEmpty()) {
			MboRemote session = sessionSet.getMbo(0);
			
			//Now that we know it is a valid session, is it already associated with this resource?
			sqlf = new SqlFormat("sessionid = :1 and notifyresourceid = :2");
			sqlf.setLong(1, session.getUniqueIDValue());
			sqlf.setLong(2, this.getUniqueIDValue());
			
			MboSetRemote sessionResourceSet = getMboSet("$isessionresource", "ISSESSIONRESOURCE", sqlf.format());
			sessionResourceSet.reset();
			if (!sessionResourceSet.isEmpty()) {
				
				// Only the first matching link is deleted.
				sessionResourceSet.getMbo(0).delete();
			
				sessionResourceSet.save();
			}
		} else {
			throw new MXApplicationException("informer", "invalidSession");
		}
	}
}
