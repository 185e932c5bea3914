/*
 * Base exception for this code: an MXApplicationException whose every constructor files it under
 * the "informer" group with the given key, optional parameters and optional cause.
 */
package com.vallezo.maximo.notify.err;

import psdi.util.MXApplicationException;

public class InformerException extends MXApplicationException {
	public InformerException(String ek) {
		super("informer", ek);
	}

	public InformerException(String ek, Object[] params) {
		super("informer", ek, params);
	}

	public InformerException(String ek, Throwable t) {
		super("informer", ek, t);
	}

	public InformerException(String ek, Object[] p, Throwable t) {
		super("informer", ek, p, t);
	}
}
