/*
 * Discards every error and keeps no state, so reset has nothing to do.
 */
package com.vallezo.maximo.notify.err;

public class SilentErrorHandler implements ErrorHandler {

	public SilentErrorHandler() {
	}
	
	@Override
	public void handleError(Throwable t) {
	}

	@Override
	public void reset() {
	}

}
