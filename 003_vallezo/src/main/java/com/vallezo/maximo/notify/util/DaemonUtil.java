package com.vallezo.maximo.notify.util;

public class DaemonUtil {
    public static long getMonitorSleepTime() {
        // Let's let the user specify this in seconds, and convert it to milliseconds
        long timeSecs = PropUtils.getLongMaxProp(
                "informer.queueMonitor.refreshInterval", 10L);
        // Configured in seconds; the default of 10 gives 10000 ms.
        return timeSecs * 1000L;
    }
}
