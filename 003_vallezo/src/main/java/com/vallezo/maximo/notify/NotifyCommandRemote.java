package com.vallezo.maximo.notify;

import com.vallezo.maximo.notify.commands.Command;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * This interface is part of the contract for the NOTIFYCOMMAND class.
 */
public interface NotifyCommandRemote extends MboRemote {
	
	/**
	 * Gets the command associated with this row. If there is a recoverable error, this method will handle the
	 * log output and return null.
	 * 
	 * @return The post processing command, or null.
	 * @throws RemoteException
	 * @throws MXException
	 */
	public Command getCommand() throws RemoteException, MXException;
}
