package com.vallezo.maximo.notify.util;

import psdi.server.SimpleCronTask;
import psdi.util.logging.MXLogger;

/**
 * Superseded by the auto-scheduled CatalogCleanupCronTask; this CronTask only warns that its instances
 * should be removed.
 */
public class CatalogPurgeCronTask extends SimpleCronTask  
{
	@Override
	public void cronAction() { 
		MXLogger logger = getCronTaskLogger();
		
		String msg = "The " + CatalogPurgeCronTask.class.getName() + " CronTask is deprecated and superseded by " + CatalogCleanupCronTask.class.getName() + 
				", which is auto-scheduled. All instances of " + CatalogPurgeCronTask.class.getName() + " should be removed as redundant.";
		
		logger.warn(msg);
		
		// Where the version handles cron exceptions, the warning is also thrown, so each run is
		// reported as failed.
		if (MaximoVersion.Companion.getSystemVersion().handlesCronExceptions()) {
			throw new RuntimeException(msg);
		}
	}
}
