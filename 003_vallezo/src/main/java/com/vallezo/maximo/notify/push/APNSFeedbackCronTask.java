/*
 * Logs a deprecation warning on every run and, on Maximo versions that handle cron exceptions,
 * also fails the run with the same message.
 */
package com.vallezo.maximo.notify.push;

import com.vallezo.maximo.notify.util.MaximoVersion;

import psdi.server.SimpleCronTask;
import psdi.util.logging.MXLogger;

@Deprecated
public class APNSFeedbackCronTask extends SimpleCronTask {
    @Override
    public void cronAction() {
        MXLogger logger = getCronTaskLogger();
        final String msg = "The " + APNSFeedbackCronTask.class.getName() + " CronTask is deprecated.";
        logger.warn(msg);
        if (MaximoVersion.Companion.getSystemVersion().handlesCronExceptions()) {
            throw new RuntimeException(msg);
        }
    }
}
