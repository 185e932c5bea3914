/*
 * Defines five logger levels as values, so a caller can store a level and later check or write to
 * an MXLogger at that level without writing its own switch. Each method picks the matching
 * MXLogger check or call for the constant it is invoked on.
 */
package com.vallezo.maximo.notify.util;

import psdi.util.logging.MXLogger;

/**
 * An enum of log4j levels for slightly more abstract, durable coding.
 *
 */
public enum LogLevel {

    DEBUG, INFO, WARN, ERROR, FATAL;

    /**
     * True if the MXLogger is enabled at this log level.
     *
     * @param mxLogger
     * @return
     */
    public boolean enabled(MXLogger mxLogger) {
        boolean enabled;

        switch (this) {
            case DEBUG:
                enabled = mxLogger.isDebugEnabled();
                break;
            case INFO:
                enabled = mxLogger.isInfoEnabled();
                break;
            case WARN:
                enabled = mxLogger.isWarnEnabled();
                break;
            case ERROR:
                enabled = mxLogger.isErrorEnabled();
                break;
            // The default branch covers FATAL, the only constant left after the four cases above.
            default:
                enabled = mxLogger.isFatalEnabled();
        }
        return enabled;
    }

    public void log(MXLogger mxLogger, Object o) {
        // Each of the five constants has its own case, so every call reaches exactly one MXLogger
        // method.
        switch (this) {
            case DEBUG:
                mxLogger.debug(o);
                break;
            case INFO:
                mxLogger.info(o);
                break;
            case WARN:
                mxLogger.warn(o);
                break;
            case ERROR:
                mxLogger.error(o);
                break;
            case FATAL:
                mxLogger.fatal(o);
                break;
        }
    }

    /**
     * This overload uses the same dispatch and also passes the Throwable on to the logger.
     */
    public void log(MXLogger mxLogger, Object o, Throwable t) {
        switch (this) {
            case DEBUG:
                mxLogger.debug(o, t);
                break;
            case INFO:
                mxLogger.info(o, t);
                break;
            case WARN:
                mxLogger.warn(o, t);
                break;
            case ERROR:
                mxLogger.error(o, t);
                break;
            case FATAL:
                mxLogger.fatal(o, t);
                break;
        }
    }

}
