/*
 * Reloads selected notification catalogs that belong to one profile, on a schedule. Each run reads
 * two crontask parameters, a profile number and a comma-separated list of catalog names. For each
 * name it queries ISCATALOG, restricted to that profile through ISNOTIFY, reloads the match with a
 * scheduled evaluation context and saves the set. One ISCATALOG set serves all names and is closed
 * when the loop ends. Failures are logged, and they are rethrown only when the running system
 * version handles cron exceptions.
 */
package com.vallezo.maximo.notify.util;

import com.vallezo.maximo.notify.CatalogRemote;
import com.vallezo.maximo.notify.queue.catalog.EvalContext;
import com.vallezo.maximo.notify.queue.catalog.EvalFlags;

import java.rmi.RemoteException;

import psdi.app.system.CrontaskParamInfo;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.server.SimpleCronTask;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;

public class ReconcileCatalogCronTask extends SimpleCronTask {
    public static final String CATALOG_NAMES = "CatalogNames";
    public static final String PROFILE_NAME = "ProfileName";

    /**
     * Two parameters, returned by getParameters; each description is given as the informer group
     * plus a key, not as literal text.
     */
    private static CrontaskParamInfo[] params = new CrontaskParamInfo[2];

    static {
        CrontaskParamInfo crtparam = null;
        crtparam = new CrontaskParamInfo();
        crtparam.setName(PROFILE_NAME);
        crtparam.setDescription("informer", "reconcileProfileNames");
        params[0] = crtparam;

        crtparam = new CrontaskParamInfo();
        crtparam.setName(CATALOG_NAMES);
        crtparam.setDescription("informer", "reconcileCatalogNames");
        params[1] = crtparam;
    }

    @Override
    public void cronAction() {
        MXLogger logger = getCronTaskLogger();
        try {
            String profileName = getParamAsString(PROFILE_NAME);
            String catalogNameParam = getParamAsString(CATALOG_NAMES);
            String catalogNames[] = new String[0];
            if (catalogNameParam != null && catalogNameParam.length() > 0) {
                // The regex also absorbs spaces around each comma, so " A , B,C " yields A, B and
                // C.
                catalogNames = catalogNameParam.trim().split("\\s*,\\s*");
            }
            // Both parameters are required; when either is missing the run only logs a warning.
            if (profileName == null || profileName.length() <= 0 || catalogNames.length <= 0) {
                logger.warn("Unable to reconcile catalogs because either the profile name of catalog names were not configured.");
                return;
            }
            logger.info("Starting catalog reconciliations.");
            UserInfo userInfo = this.getRunasUserInfo();
            MboSetRemote catalogSet = MXServer.getMXServer().getMboSet("ISCATALOG", userInfo);
            try {
                // The profile is matched by its notifynum, so a catalog of the same name under
                // another profile is never reloaded.
                SqlFormat sqlf = new SqlFormat("notifyid = (select notifyid from isnotify where notifynum = :1) and catalog = :2");
                for (String catalog : catalogNames) {
                    // The same SqlFormat is rebound on every pass, so both values must be set each
                    // time before format() builds the where clause; reset() then requeries.
                    sqlf.setObject(1, "ISNOTIFY", "NOTIFYNUM", profileName);
                    sqlf.setObject(2, "ISCATALOG", "CATALOG", catalog);
                    catalogSet.setWhere(sqlf.format());
                    catalogSet.reset();
                    if (!catalogSet.isEmpty()) {
                        logger.info(String.format("Trigger reconciliation of Catalog %s on Profile %s", catalog, profileName));
                        // Only the first match is reloaded, with the SCHEDULED flag in its
                        // context; save() then persists the set.
                        EvalContext evalContext = new EvalContext(userInfo).setFlag(EvalFlags.SCHEDULED);
                        ((CatalogRemote) catalogSet.getMbo(0)).reload(evalContext);
                        catalogSet.save();
                    } else {
                        logger.warn(String.format("Unable to reconcile catalog %s on profile %s because it was not found in the system.", catalog, profileName));
                    }
                }
            } finally {
                NotifyUtil.closeAndCleanup(catalogSet);
            }
            logger.info("Completed catalog reconciliations.");
        } catch (MXException e) {
            logger.error("An error occurred while reconciling catalog data;" + e.getMessage(), e);
            if (MaximoVersion.Companion.getSystemVersion().handlesCronExceptions()) {
                throw new RuntimeException(e);
            }
        } catch (RemoteException e) {
            logger.error("An error occurred while reconciling catalog data;" + e.getMessage(), e);
            if (MaximoVersion.Companion.getSystemVersion().handlesCronExceptions()) {
                throw new RuntimeException(e);
            }
        } catch (RuntimeException e) {
            logger.error("An error occurred while reconciling catalog data;" + e.getMessage(), e);
            if (MaximoVersion.Companion.getSystemVersion().handlesCronExceptions()) {
                throw e;
            }
        }
    }

    @Override
    public CrontaskParamInfo[] getParameters() {
        return params;
    }
}
