package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * This is the set class for the NOTIFYCOMMAND mbo. On initialization it adds
 * a command transactable to the current transaction.
 */
public class NotifyCommandSet extends MboSet  {
	private static final long serialVersionUID = -674369058846649875L;


	public NotifyCommandSet(MboServerInterface ms) throws RemoteException {
		super(ms);
	}
	
	protected Mbo getMboInstance(MboSet mboSet) throws MXException, RemoteException {
		return new NotifyCommand(mboSet);
	}
	
	@Override
	public void init() throws MXException, RemoteException {
		super.init();
		// Every set instance adds its own NotifyCommandTransactable, so opening two sets in one
		// transaction registers two.
		this.getMXTransaction().add(new NotifyCommandTransactable(this));
	}
}
