package com.vallezo.maximo.notify.security;

import com.vallezo.maximo.notify.util.InformerThread;
import com.vallezo.maximo.notify.util.NotifyConstants;

/**
 * Thread that starts the session renewal of the SessionManager and shuts it down when a shutdown is requested.
 */
public class SessionMonitor extends InformerThread {
    /**
     * Guarded by this monitor's lock so shutdown only stops the manager once this thread has
     * started it.
     */
    private boolean isStarted = false;

    public SessionMonitor() {
        super("Informer-NotifySessionMonitor", NotifyConstants.INFORMER_LOGGER);

        setPriority(MIN_PRIORITY);
        setDaemon(true);
    }

    @Override
    protected void runInformerTask() {
        synchronized (this) {
            SessionManager.getInstance().startUp();

            isStarted = true;
        }
    }

    @Override
    protected void onShutdownRequested() {
        super.onShutdownRequested();

        // If shutdown comes before start, the manager is left alone.
        synchronized (this) {
            if (isStarted) {
                SessionManager.getInstance().shutDown();
            }
        }
    }
}
