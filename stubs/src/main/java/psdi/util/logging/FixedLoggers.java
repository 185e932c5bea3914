/* Stand-in for the host's psdi.util.logging.FixedLoggers. */
package psdi.util.logging;

/**
 * Static loggers taken from MXLoggerFactory by name.
 */
public class FixedLoggers {
    public static MXLogger APPLOGGER = MXLoggerFactory.getLogger("maximo.application");
    public static MXLogger MAXIMOLOGGER = MXLoggerFactory.getLogger("maximo");
}
