package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * psdi.mbo.Mbo extension that represents a resource that is available within a
 * session.
 */
public class NotifySessionResource extends Mbo implements
		NotifySessionResourceRemote {

	/**
	 * Set up the instance, as required by psdi.mbo.Mbo.
	 * 
	 * @param ms
	 *            the MboSet that is the owner of this MBO
	 * @throws RemoteException
	 *             in case of networking issues
	 */
	public NotifySessionResource(MboSet ms) throws RemoteException {
		super(ms);
	}

	@Override
	public void add() throws MXException, RemoteException {
		super.add();

		// ISNOTIFYRESOURCE is checked first, so only one of NOTIFYRESOURCEID or SESSIONID is
		// filled, from whichever owner type applies.
		if ((this.getOwner() != null)
				&& this.getOwner().isBasedOn("ISNOTIFYRESOURCE")) {
			this.setValue("NOTIFYRESOURCEID", this.getOwner().getUniqueIDValue());
		} else if ((this.getOwner() != null)
				&& this.getOwner().isBasedOn("ISSESSION")) {
			this.setValue("SESSIONID", this.getOwner().getUniqueIDValue());
		}
	}

	@Override
	public long getOffset() throws RemoteException, MXException {
		// OFFSET is the position in the decoded resource bytes where the next fragment starts.
		return this.getLong("OFFSET");
	}

	@Override
	public void setOffset(long offset) throws RemoteException, MXException {
		// Only sets the value; the caller must save the set for it to persist.
		this.setValue("OFFSET", offset);
	}
}
