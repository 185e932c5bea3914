/*
 * Evaluation error under the "evalError" key, whose two message parameters are the operation
 * attempted and the issue found, in that order, optionally with a cause.
 */
package com.vallezo.maximo.notify.err;

import java.rmi.RemoteException;

import org.jetbrains.annotations.NotNull;

import psdi.util.MXUnknownObjectException;

public class InformerEvalException extends InformerException {


	public InformerEvalException(@NotNull String operation, @NotNull String issue) throws RemoteException, MXUnknownObjectException {
		super("evalError", new String[] 
				{ operation, issue });
	}
	
	public InformerEvalException(@NotNull String operation, @NotNull String issue, Throwable t) throws RemoteException, MXUnknownObjectException {
		super("evalError", new String[] 
				{ operation, issue }, t);
	}
}
