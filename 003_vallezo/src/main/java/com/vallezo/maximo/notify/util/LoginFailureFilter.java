/*
 * A log4j filter that drops any event whose rendered message contains "[informer:invalidsession]",
 * in any letter case, and passes all other events on as NEUTRAL.
 */
package com.vallezo.maximo.notify.util;

import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

public class LoginFailureFilter extends Filter {

    @Override
    public int decide(LoggingEvent event) {
        if (event != null) {
            final String msg = event.getRenderedMessage();
            // Lower-casing the message before calling contains makes the match case-insensitive.
            // Null or empty messages are let through.
            if (msg != null && !msg.isEmpty() && msg.toLowerCase().contains("[informer:invalidsession]")) {
                return Filter.DENY;
            }
        }
        // Returning NEUTRAL leaves the decision to any later filters in the chain.
        return Filter.NEUTRAL;
    }

}
