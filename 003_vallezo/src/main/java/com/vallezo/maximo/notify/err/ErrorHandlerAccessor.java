/*
 * Supplies the ErrorHandler to use, deciding on every call from a Maximo property that may name a
 * handler class. The name read is compared with the cached one, and a change or removal drops the
 * cached handler, so a new instance is built by reflection. If loading or instantiation fails, the
 * name is forgotten and a fallback is picked: LoggingErrorHandler when informer.queue.logError is
 * true, otherwise SuppressingErrorHandler.
 */
package com.vallezo.maximo.notify.err;

import com.vallezo.maximo.notify.util.InformerClassUtils;
import com.vallezo.maximo.notify.util.PropUtils;

import java.rmi.RemoteException;

import psdi.util.MXException;
import psdi.util.logging.MXLogger;

public class ErrorHandlerAccessor {
	private String mErrorHandlerClass;
	private ErrorHandler mErrorHandler;
	private MXLogger mxLogger;
	private String mClassProperty;
	
	public ErrorHandlerAccessor(MXLogger mxLogger, String classProperty) {
		mClassProperty = classProperty;
		this.mxLogger = mxLogger;
	}
	
	@SuppressWarnings("rawtypes")
	public ErrorHandler getErrorHandler() {
		// Read on every call, so a changed property is picked up by the next call; null means no
		// custom class is set.
		String errorHandler = PropUtils.getMaxProp(mClassProperty, null);
		
		// Property removed: a loaded custom handler is dropped, but a fallback built while the
		// name was already null is kept.
		if (errorHandler == null) {
			if (mErrorHandlerClass != null) {
				mErrorHandler = null;
			}
			mErrorHandlerClass = null;
		} else if (!errorHandler.equals(mErrorHandlerClass)) {
			mErrorHandlerClass = errorHandler;
			mErrorHandler = null;
		}
		
		if (mErrorHandler == null) {
			if (mErrorHandlerClass != null) {
				try {
					Class errorHandlerClass = InformerClassUtils.loadClass(mErrorHandlerClass);
					mErrorHandler = (ErrorHandler) errorHandlerClass.newInstance();
				} catch (InstantiationException e) {
					mxLogger.warn("Failed to resolve intended ErrorHandler", e);
					// Clearing the name makes the next call see the property as changed, so it
					// tries the load again.
					mErrorHandlerClass = null;
					mErrorHandler = null;
				} catch (IllegalAccessException e) {
					mxLogger.warn("Failed to resolve intended ErrorHandler", e);
					mErrorHandlerClass = null;
					mErrorHandler = null;
				} catch (ClassNotFoundException e) {
					mxLogger.warn("Failed to resolve intended ErrorHandler", e);
					mErrorHandlerClass = null;
					mErrorHandler = null;
				} catch (RemoteException e) {
					mxLogger.warn("Failed to resolve intended ErrorHandler", e);
					mErrorHandlerClass = null;
					mErrorHandler = null;
				} catch (MXException e) {
					mxLogger.warn("Failed to resolve intended ErrorHandler", e);
					mErrorHandlerClass = null;
					mErrorHandler = null;
				}
			}
			if (mErrorHandler == null) {
				boolean logError = PropUtils.getBooleanMaxProp("informer.queue.logError", false);
				if (logError) {
					mErrorHandler = new LoggingErrorHandler(mxLogger);
				} else {
					mErrorHandler = new SuppressingErrorHandler(mxLogger);
				}
			}
		}
		return mErrorHandler;
	}
}
