/*
 * Remote interface for the informer info service: languages, version and server info as strings,
 * each failing with NotifyFault.
 */
package com.vallezo.maximo.notify;

import com.vallezo.maximo.notify.util.NotifyFault;

import psdi.server.AppServiceRemote;

public interface NotifyInfoRemote extends AppServiceRemote {

	public String getSystemLanguages() throws NotifyFault;

	public String getVersion() throws NotifyFault;

	public String getServerInfo() throws NotifyFault;

}
