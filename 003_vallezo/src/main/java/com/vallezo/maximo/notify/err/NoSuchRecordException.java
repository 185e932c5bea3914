/*
 * Reports a missing record of a named object, identified by a clause such as "wonum = '1001'"
 * built from an id attribute name and value. Given only a numeric id, it asks MboUtil for the
 * object's unique-id attribute to build that clause.
 */
package com.vallezo.maximo.notify.err;

import com.vallezo.maximo.notify.util.MboUtil;

import java.rmi.RemoteException;

import org.jetbrains.annotations.NotNull;

import psdi.util.MXUnknownObjectException;

public class NoSuchRecordException extends InformerException {
	
	public NoSuchRecordException(@NotNull String mboName, long uniqueId) throws RemoteException, MXUnknownObjectException {
		this(mboName, MboUtil.getUniqueIdAttribute(mboName), Long.valueOf(uniqueId));
	}
	
	public NoSuchRecordException(@NotNull String mboName, @NotNull String idName, @NotNull Object idValue) {
		this(mboName, idName + " = '" + idValue + "'");
	}

	public NoSuchRecordException(@NotNull String mboName, @NotNull String identifierClause) {
		super("noSuchRecord", new Object[] { mboName, identifierClause });
	}
}
