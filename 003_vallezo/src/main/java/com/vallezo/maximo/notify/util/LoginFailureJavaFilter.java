/*
 * The java.util.logging counterpart of LoginFailureFilter: it rejects records whose message
 * contains "[informer:invalidsession]", ignoring case, and accepts all others.
 */
package com.vallezo.maximo.notify.util;

import java.util.logging.Filter;
import java.util.logging.LogRecord;

public class LoginFailureJavaFilter implements Filter {

    @Override
    public boolean isLoggable(LogRecord record) {
        // The logger name is printed to standard output for every record this filter evaluates.
        System.out.println("Evaluating " + record.getLoggerName());
        // getMessage returns the raw message before any parameters are formatted in, so the tag is
        // matched only if it appears in the message text itself.
        final String msg = record.getMessage();
        if (msg != null && !msg.isEmpty() && msg.toLowerCase().contains("[informer:invalidsession]")) {
            return false;
        }
        return true;
    }
}
