/* Stand-in for the host's psdi.util.logging.MXLogger. */
package psdi.util.logging;

/**
 * Logging calls by level, each optionally with a Throwable, plus checks of whether each level is
 * enabled.
 */
public interface MXLogger {
    void debug(Object o);
    void debug(Object o, Throwable t);
    void info(Object o);
    void info(Object o, Throwable t);
    void warn(Object o);
    void warn(Object o, Throwable t);
    void error(Object o);
    void error(Object o, Throwable t);
    void fatal(Object o);
    void fatal(Object o, Throwable t);
    boolean isDebugEnabled();
    boolean isInfoEnabled();
    boolean isWarnEnabled();
    boolean isErrorEnabled();
    boolean isFatalEnabled();
}
