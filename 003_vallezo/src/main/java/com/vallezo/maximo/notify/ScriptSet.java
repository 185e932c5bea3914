/*
 * A record set whose getMboInstance factory builds each member as a Script, so the set holds only
 * Script records.
 */
package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class ScriptSet extends MboSet {

	public ScriptSet(MboServerInterface ms) throws RemoteException {
		super(ms);
	}

	protected Mbo getMboInstance(MboSet set) throws MXException, RemoteException {
		return new Script(set);
	}


}
