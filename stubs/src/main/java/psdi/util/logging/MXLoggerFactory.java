/* Stand-in for the host's psdi.util.logging.MXLoggerFactory: loggers by name over log4j 1.x (reload4j). */
package psdi.util.logging;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Each call wraps the log4j Logger of that name in a new MXLogger that forwards every call; the
 * warn, error and fatal checks use isEnabledFor.
 */
public class MXLoggerFactory {
    public static MXLogger getLogger(String name) {
        final Logger l = Logger.getLogger(name);
        return new MXLogger() {
            public void debug(Object o) { l.debug(o); }
            public void debug(Object o, Throwable t) { l.debug(o, t); }
            public void info(Object o) { l.info(o); }
            public void info(Object o, Throwable t) { l.info(o, t); }
            public void warn(Object o) { l.warn(o); }
            public void warn(Object o, Throwable t) { l.warn(o, t); }
            public void error(Object o) { l.error(o); }
            public void error(Object o, Throwable t) { l.error(o, t); }
            public void fatal(Object o) { l.fatal(o); }
            public void fatal(Object o, Throwable t) { l.fatal(o, t); }
            public boolean isDebugEnabled() { return l.isDebugEnabled(); }
            public boolean isInfoEnabled() { return l.isInfoEnabled(); }
            public boolean isWarnEnabled() { return l.isEnabledFor(Level.WARN); }
            public boolean isErrorEnabled() { return l.isEnabledFor(Level.ERROR); }
            public boolean isFatalEnabled() { return l.isEnabledFor(Level.FATAL); }
        };
    }
}
