/*
 * Logs each error it receives at error level, to the given logger or by default the informer
 * logger; it keeps no state, so reset does nothing.
 */
package com.vallezo.maximo.notify.err;

import com.vallezo.maximo.notify.util.NotifyConstants;

import psdi.util.logging.MXLogger;

public class LoggingErrorHandler implements ErrorHandler {

	private final MXLogger mLogger;
	
	public LoggingErrorHandler() {
		this(NotifyConstants.INFORMER_LOGGER);
	}
	
	public LoggingErrorHandler(MXLogger mLogger) {
		this.mLogger = mLogger;
	}
	
	@Override
	public void handleError(Throwable t) {
		mLogger.error(t);
	}

	@Override
	public void reset() {
	}

}
