/*
 * Hands out an MXServer. It prefers one injected through setMXServer over MXServer.getMXServer(),
 * and getMboSet opens sets through that same choice.
 */
package com.vallezo.maximo.util;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXException;

public class MXServerFactory {
	
	private static MXServer server = null;
	
	public static MXServer getMXServer() throws RemoteException, MXException {
		if(server == null) {
			return MXServer.getMXServer();
		} else {
			return server;
		}
	}
	
	public static void setMXServer(MXServer server) {
		MXServerFactory.server = server;
	}
	
	public static MboSetRemote getMboSet(String name) throws RemoteException, MXException {
		// getMXServer runs twice here, so the set and the system user info both come from the
		// injected server when one is set.
		return getMXServer().getMboSet(name, getMXServer().getSystemUserInfo());
	}
}
