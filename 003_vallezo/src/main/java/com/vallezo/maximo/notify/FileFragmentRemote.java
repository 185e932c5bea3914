/*
 * Remote contract for a file fragment: find its destination path, then write its content there or
 * move a file there. In FileFragment each long result is a new DOCINFO id.
 */
package com.vallezo.maximo.notify;

import java.io.IOException;
import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

public interface FileFragmentRemote extends MboRemote {

	String getPreparedDestinationPath() throws RemoteException, MXException;

	long writeFile() throws RemoteException, MXException;
	
	void writeFile(String destinationFilePath) throws MXException, IOException;
	
	long moveFileToDestinationFilePath(String currentFilePath) throws RemoteException, MXException;

}
