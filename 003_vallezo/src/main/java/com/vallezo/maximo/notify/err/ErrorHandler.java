/*
 * Receives thrown errors; reset clears whatever state an implementation keeps.
 */
package com.vallezo.maximo.notify.err;

public interface ErrorHandler {
	public void handleError(Throwable error);
	public void reset();
}
