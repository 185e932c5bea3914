/*
 * Logs each distinct kind of error only once, until reset clears the set of kinds already seen.
 */
package com.vallezo.maximo.notify.err;

import java.util.HashSet;
import java.util.Set;

import psdi.util.MXException;
import psdi.util.logging.MXLogger;

public class SuppressingErrorHandler implements ErrorHandler {

	private final Set<String> mErrorHashes = new HashSet<String>();
	private final MXLogger mLogger;
	
	public SuppressingErrorHandler(MXLogger mLogger) {
		this.mLogger = mLogger;
	}

	@Override
	public void handleError(Throwable t) {
		// An MXException is keyed by group and key, e.g. "informer:sqlError", so different
		// messages under one key count as one kind; any other error is keyed by its class name.
		String key = t.getClass().getName();
		if (t instanceof MXException) {
			key = ((MXException)t).getErrorGroup() + ":" + ((MXException)t).getErrorKey(); 
		}
		if (!mErrorHashes.contains(key)) {
			mErrorHashes.add(key);
			mLogger.error(t);
		}
	}
	
	@Override
	public void reset() {
		mErrorHashes.clear();
	}
}
