package com.vallezo.maximo.notify.util;

import psdi.server.SimpleCronTask;
import psdi.util.logging.MXLogger;

/**
 * <b>
 * This class is deprecated.
 * It currently has no functionality beyond reporting that it is deprecated.
 *
 * </b>
 *
 */
@Deprecated
public class CatalogUpdateExpiryCronTask extends SimpleCronTask {

    public void cronAction() {
        MXLogger logger = getCronTaskLogger();
        String msg =
                "The " + CatalogUpdateExpiryCronTask.class.getName()
                        + " CronTask is deprecated.";
        // Each run only warns. On versions that cannot handle a thrown cron exception, this log
        // line is the task's only effect.
        logger.warn(msg);
        // Throws a RuntimeException only if Maximo can handle cron task exceptions
        if (MaximoVersion.Companion.getSystemVersion().handlesCronExceptions()) {
            throw new RuntimeException(msg);
        }
    }

}
