package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * Implementation of the MBO Set to represent the <code>NOTIFYFILEFRAGSET</code>
 * object.
 */

public class FileFragmentSet extends MboSet implements FileFragmentSetRemote {

	private static final long serialVersionUID = 916714630504065938L;

	/**
	 * @param ms
	 * @throws RemoteException
	 */
	public FileFragmentSet(MboServerInterface ms) throws RemoteException {
		super(ms);
	}

	@Override
	protected Mbo getMboInstance(MboSet ms) 
			throws MXException, RemoteException {
		// Every record this set creates or fetches is a FileFragment, so the FileFragmentRemote
		// methods work on each one.
		return new FileFragment(ms);
	}
	
}
