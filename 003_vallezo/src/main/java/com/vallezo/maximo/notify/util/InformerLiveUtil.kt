/*
 * Contract for a callable utility that takes a logger, user info and an argument string, and
 * returns a string. It also supplies a description and default parameter text.
 */
package com.vallezo.maximo.notify.util

import java.rmi.RemoteException
import psdi.security.UserInfo
import psdi.util.MXException
import psdi.util.logging.MXLogger

interface InformerLiveUtil {
	@Throws(MXException::class, RemoteException::class)
	operator fun invoke(logger: MXLogger, userInfo: UserInfo, argString: String): String

	fun getDescription(): String

	fun getDefaultParams(): String
}
