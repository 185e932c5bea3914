/*
 * Finds records of a configured Maximo object whose configured date attribute lies in a window
 * around the current time, and flips a configured YORN attribute on each one so the change can
 * drive timed catalog updates. init reads the four parameters and sets the initialized flag.
 * cronAction does nothing unless that flag is set; otherwise it reads the parameters again, builds
 * the window from the offset and the last run date, and checks both attribute types. It then
 * collects the unique ids of matching records in one set and toggles and saves each record through
 * a second set. Both sets are released in the finally block on every path out of the try.
 */
package com.vallezo.maximo.notify.util;

import com.vallezo.maximo.util.MXServerFactory;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import psdi.app.system.CrontaskParamInfo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.server.SimpleCronTask;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;

/**
 * <b>
 * A cron task that triggers timed catalog updates by toggling a YORN field on a Maximo object
 * whose configured date field falls within the evaluation window.
 * </b>
 *
 */
public class CatalogUpdateTriggerCronTask extends SimpleCronTask {

    /**
     * Parameter names; the same strings serve as description keys in the "informer" group in the
     * static block below.
     */
    public static final String UPDATE_OBJECT = "updateObject";
    public static final String TRIGGER_FIELD = "triggerField";
    public static final String EVAL_DATE_FIELD = "evalDateField";
    public static final String EVAL_OFFSET = "evalOffSet";

    /**
     * Shared by every instance and returned unchanged by getParameters; the static block fixes the
     * order of the four entries.
     */
    private static CrontaskParamInfo[] params = new CrontaskParamInfo[4];
    static {
        CrontaskParamInfo updateObject = new CrontaskParamInfo();
        updateObject.setName(UPDATE_OBJECT);
        updateObject.setDescription("informer",UPDATE_OBJECT);
        params[0] = updateObject;

        CrontaskParamInfo triggerField = new CrontaskParamInfo();
        triggerField.setName(TRIGGER_FIELD);
        triggerField.setDescription("informer",TRIGGER_FIELD);
        params[1] = triggerField;

        CrontaskParamInfo evalDateField = new CrontaskParamInfo();
        evalDateField.setName(EVAL_DATE_FIELD);
        evalDateField.setDescription("informer",EVAL_DATE_FIELD);
        params[2] = evalDateField;

        CrontaskParamInfo evalDuration = new CrontaskParamInfo();
        evalDuration.setName(EVAL_OFFSET);
        evalDuration.setDescription("informer",EVAL_OFFSET);
        params[3] = evalDuration;

    }

    /**
     * Object name, date attribute and trigger attribute from the parameters; init fills them and
     * each cronAction overwrites them.
     */
    private String objName;
    private String attrName;
    private String trigName;
    /**
     * Becomes true only when init reads the string parameters without a RemoteException; while it
     * is false, cronAction returns at once.
     */
    private boolean initialized = false;
    /**
     * Number of days added to and subtracted from now to form the window. It starts at 0 and keeps
     * its previous value when the parameter cannot be read as an int.
     */
    private int offset;

    @Override
    public void init() throws MXException {
        MXLogger logger = getCronTaskLogger();
        logger.info("Initializing the Informer catalog update trigger cron task");
        super.init();
        try {
            objName = getParamAsString(UPDATE_OBJECT);
            attrName = getParamAsString(EVAL_DATE_FIELD);
            trigName = getParamAsString(TRIGGER_FIELD);
            try {
                // Caught on its own, so a bad offset only logs a warning and leaves offset
                // unchanged while the task still counts as initialized.
                offset = getParamAsInt(EVAL_OFFSET);
            } catch (Exception mx) {
                logger.warn("Error parsing duration period value, using default of " + offset + " day" + (offset > 1 ? "s" : "")+ ".");
                logger.warn(mx.getMessage());
            }
        } catch (RemoteException rx) {
            logger.error("An error occurred while reading the catalog update trigger parameters; " + rx.getMessage() + ", the CronTask will not run.");
            initialized = false;
            return;
        }
        initialized = true;
        logger.info("Initialized the Informer catalog update trigger cron task");

    }

    public void cronAction() {
        MXLogger logger = getCronTaskLogger();
        MboSetRemote updateSet = null;
        MboSetRemote targetSet = null;

        if (!initialized) {
            return;
        }


        logger.info("Updating objects to trigger informer catalogs.");
        try {
            // The parameters are read on every run, so edits made after init take effect on the
            // next run.
            objName = getParamAsString(UPDATE_OBJECT);
            attrName = getParamAsString(EVAL_DATE_FIELD);
            trigName = getParamAsString(TRIGGER_FIELD);
            try {
                offset = getParamAsInt(EVAL_OFFSET);
            } catch (Exception mx) {
                logger.warn("Error parsing duration period value, using default of " + offset + " day" + (offset > 1 ? "s" : "")+ ".");
                logger.warn(mx.getMessage());
            }

            // Upper bounds is the future date that we search for
            // that is the current time plus our evaluation period.
            // So if the current date is the 15th and we add an offset of 3 days, our upper date will be the 18th.
            java.util.Calendar c = java.util.Calendar.getInstance();
            c.add(Calendar.DAY_OF_YEAR, offset);
            Date upperDate = c.getTime();

            // With no recorded last run, the lower bound cannot be extended, so the run ends
            // without touching any records.
            Date lastRunTime = getLastRunDate();
            if(lastRunTime == null) return;

            // Lower bounds is the current time minus our evaluation period,
            // moved back further by the time elapsed since the last run.
            long window = lastRunTime.getTime() - MXServer.getMXServer().getDate().getTime();
            // lastRunTime is earlier than the server date, so window is negative. Example: offset
            // 3 and a last run 2 days ago give a window of minus 2 days, so lowerDate is now minus
            // 5 days while upperDate is now plus 3 days.
            c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_YEAR, -1 * offset);
            c.setTimeInMillis(c.getTimeInMillis() + window);
            Date lowerDate = c.getTime();

            updateSet = MXServerFactory.getMXServer().getMboSet(objName, getRunasUserInfo());
            // startsWith accepts both DATE and DATETIME; any other type ends the run before a
            // where clause is set.
            boolean isDate =  updateSet.getMboSetInfo().getMboValueInfo(attrName).getMaxType().startsWith("DATE");
            if (!isDate) {
               logger.error("The attribute field " + attrName + " is not of DATE or DATETIME type, " +
                       "cannot perform update.");
               return;
            }

            boolean isYorn = "YORN".equalsIgnoreCase(updateSet.getMboSetInfo().getMboValueInfo(trigName).getMaxType());
            if (!isYorn) {
                logger.error("Update field is not YORN type, cannot perform update.");
                return;
            }

            // Both bounds are exclusive: a record dated exactly at upperDate or lowerDate is not
            // selected.
            SqlFormat sqlf = new SqlFormat(attrName + " < :1 and " + attrName + " > :2");
            sqlf.setTimestamp(1, upperDate);
            sqlf.setTimestamp(2, lowerDate);
            updateSet.setWhere(sqlf.format());
            // The reset makes the new where clause apply before the count and the iteration.
            updateSet.reset();
            if (logger.isInfoEnabled()) {
               try {
                  // The count only feeds the log line; if it fails, the exceptions are dropped and
                  // the update goes ahead.
                  int count = updateSet.count();
                  logger.info("Updating " + trigName + " on " + count + " " + objName + " objects");
               } catch (MXException mx) {

               } catch (RemoteException rx) {

               }
            }

            ArrayList<Long> ids = new ArrayList<>();
            MboRemote update = null;
            // This set is only read to collect unique ids and is never saved, so it is flagged
            // discardable.
            updateSet.setFlag(MboConstants.DISCARDABLE, true);
            for(update = updateSet.moveFirst(); update != null; update = updateSet.moveNext()) {
                ids.add(update.getUniqueIDValue());
            }

            // Mbosets from MXServer.getMboSet must be released; finally takes care of this.
            // A second set is used for saving the records collected above.

            targetSet = MXServerFactory.getMXServer().getMboSet(objName, getRunasUserInfo());

            for (long id : ids) {
               // Each id is fetched fresh after a reset and saved on its own, so each record is
               // toggled and committed before the next one is loaded.
               targetSet.reset();
               update = targetSet.getMboForUniqueId(id);
               if (update != null) {
                  // Flips the current value, Y to N or N to Y, and skips validation and access
                  // checks; an id that no longer resolves is skipped.
                  update.setValue(trigName, !update.getBoolean(trigName), MboConstants.NOVALIDATION_AND_NOACCESSCHECK);
                  targetSet.save();
               }
            }
            logger.info("Updated timed catalogs.");
        } catch (MXException mxe) {
            // Errors are logged and not rethrown, so the run ends normally; records saved before
            // the failure stay saved.
            logger.error("An error occured while updating the catalog set;" +
                mxe.getMessage());
        } catch (RemoteException re) {
            logger.error("An error occured while updating the catalog set;" +
                re.getMessage());
        } finally {
            NotifyUtil.closeAndCleanup(updateSet);
            NotifyUtil.closeAndCleanup(targetSet);
        }
    }

    public CrontaskParamInfo[] getParameters() {
        return params;
    }

}
