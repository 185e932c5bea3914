/*
 * Measures wall-clock time between start() and stop() and logs it through an MXLogger at a fixed
 * level, with ISINFPERF added in front of the message. Each instance keeps one start time, so
 * stop() measures from the latest start().
 */
package com.vallezo.maximo.notify.util;

import java.util.concurrent.TimeUnit;

import psdi.util.logging.MXLogger;

public class PerformanceTimer {

    private final MXLogger mxLogger;
    private final LogLevel logLevel;
    private final TimeUnit timeUnit;
    private final String msgFormat;

    private long startTime;
    public PerformanceTimer(MXLogger mxLogger, LogLevel logLevel,
                            TimeUnit timeUnit, String msgFormat) {
        this.mxLogger = mxLogger;
        this.logLevel = logLevel;
        // The format needs one %d, which stop() fills with the converted duration.
        this.msgFormat = "ISINFPERF: " + msgFormat;
        this.timeUnit = timeUnit;
    }

    public void start() {
        startTime = System.currentTimeMillis();
    }

    public long stop() {
        long endTime = System.currentTimeMillis();
        // The duration is taken in milliseconds and converted with truncation; under
        // TimeUnit.SECONDS, 1999 ms gives 1.
        long convertedTime = timeUnit.convert(endTime - startTime, TimeUnit.MILLISECONDS);

        // The message is formatted only when the level is enabled.
        if (logLevel.enabled(mxLogger)) {
            logLevel.log(mxLogger, String.format(msgFormat, convertedTime));
        }
        return convertedTime;
    }
}
