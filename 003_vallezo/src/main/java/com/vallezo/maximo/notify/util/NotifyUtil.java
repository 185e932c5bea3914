/*
 * Static helpers for the notification code, all of which reach the running server through
 * MXServer.getMXServer(). The close, clear and cleanup helpers release record sets, JDBC objects
 * and sessions, and they log failures at debug level instead of throwing. Other helpers read
 * informer.* switches, delete rows in bulk with raw SQL, visit records and save them, build a
 * notification title from a record's key attributes, and cache sorted language codes.
 * evalCatalogCondition picks a catalog's condition by name, by class or by plain expression, and
 * times it with the shared timer.
 */
package com.vallezo.maximo.notify.util;

import static com.vallezo.maximo.notify.util.NotifyConstants.INFORMER_LOGGER;

import com.vallezo.maximo.notify.NotificationEventListenerManager;
import com.vallezo.maximo.notify.UserNotificationRemote;
import com.vallezo.maximo.notify.err.NoSuchCatalogException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import psdi.common.condition.CustomCondition;
import psdi.common.condition.MaxConditionCache;
import psdi.mbo.MaximoDD;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.ConnectionKey;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerInfo;
import psdi.server.MaxVarServiceRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSession;
import psdi.util.logging.MXLoggerFactory;

public class NotifyUtil {
    /**
     * One instance serves all three branches of evalCatalogCondition, and it keeps a single start
     * time, so each reading covers the latest start() before its stop().
     */
    private static final PerformanceTimer timerCondExpExec =
            new PerformanceTimer(MXLoggerFactory.getLogger("maximo.informer.crqp.nycha"), LogLevel.DEBUG,
                    TimeUnit.MILLISECONDS, "Evaluating conditional expression to determine record's presence in Catalog scope took %dms");
    /**
     * RMI URL of this server. isMaximoRunning fills it the first time the check needs it and
     * reuses it afterwards.
     */
    private static String instanceURL = null;
    /**
     * Sorted, unmodifiable language codes, built on the first getSystemLanguages call and kept for
     * the life of the class.
     */
    private static Collection<String> sSystemLanguages;
    /**
     * Result of getLangCodes, computed once, so later changes to the whitelist property are not
     * picked up.
     */
    private static Collection<String> sInformerLanguages;

    /**
     * A failure to unregister is logged as a warning and not rethrown.
     */
    public static void unregister(String topic, int id) {
        try {
            MXServer.getEventTopicTree().unregister(topic, id);
        } catch (MXException e) {
            INFORMER_LOGGER.warn("Unable to unregister event " + topic + " with id " + id);
        }
    }

    /**
     * Ignores a null set and swallows every failure. Errors keyed FauxNotImp are dropped silently;
     * all other failures are logged only at debug level.
     */
    public static void close(MboSetRemote set) {
        try {
            if (set != null) {
                set.close();
            }
        } catch (MXException e) {
            // This may throw FauxNotImp errors depending on the mboset
            if (!"FauxNotImp".equals(e.getErrorKey())) {
                INFORMER_LOGGER.debug("Error closing MboSet.", e);
            }

        } catch (Throwable e) {
            INFORMER_LOGGER.debug("Error closing MboSet.", e);
        }
    }

    /**
     * Runs cleanup before clear. Each step swallows its own failure, so clear still runs when
     * cleanup fails.
     */
    public static void closeAndCleanup(MboSetRemote set) {
        cleanup(set);
        clear(set);
    }

    /**
     * Uses the same swallowing rule as close(MboSetRemote), applied to MboSetRemote.clear.
     */
    public static void clear(MboSetRemote set) {
        try {
            if (set != null) {
                set.clear();
            }
        } catch (MXException e) {
            // This may throw FauxNotImp errors depending on the mboset
            if (!"FauxNotImp".equals(e.getErrorKey())) {
                INFORMER_LOGGER.debug("Error cleaning up MboSet.", e);
            }

        } catch (Throwable e) {
            INFORMER_LOGGER.debug("Error cleaning up MboSet.", e);
        }
    }

    /**
     * Uses the same swallowing rule as close(MboSetRemote), applied to MboSetRemote.cleanup.
     */
    public static void cleanup(MboSetRemote set) {
        try {
            if (set != null) {
                set.cleanup();
            }
        } catch (MXException e) {
            // This may throw FauxNotImp errors depending on the mboset
            if (!"FauxNotImp".equals(e.getErrorKey())) {
                INFORMER_LOGGER.debug("Error cleaning up MboSet.", e);
            }

        } catch (Throwable e) {
            INFORMER_LOGGER.debug("Error cleaning up MboSet.", e);
        }
    }

    /**
     * The JDBC overloads accept null and catch any Throwable, including Errors, logging it at
     * debug level.
     */
    public static void close(Connection dbConnection) {
        try {
            if (dbConnection != null) {
                dbConnection.close();
            }
        } catch (Throwable e) {
            INFORMER_LOGGER.debug("Error closing database.", e);
        }
    }

    public static void close(Statement s) {
        try {
            if (s != null) {
                s.close();
            }
        } catch (Throwable e) {
            INFORMER_LOGGER.debug("Error closing Statement.", e);
        }
    }

    public static void close(ResultSet rs) {
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (Throwable e) {
            INFORMER_LOGGER.debug("Error closing Result Set.", e);
        }
    }

    /**
     * Disconnects only a session that reports itself as connected; a null or already disconnected
     * session is left alone.
     */
    public static void close(MXSession session) {
        if (session != null && session.isConnected()) {
            try {
                session.disconnect();
            } catch (RemoteException e) {
                INFORMER_LOGGER.debug("Error closing Session.", e);
            } catch (MXException e) {
                INFORMER_LOGGER.debug("Error closing Session.", e);
            }
        }
    }

    public static String getVersion() {
        // Fixed text followed by getRelease(), so a failed lookup yields text ending in "Release
        // Unretrievable".
        return "Examplesoft Mobile Informer v6.4.0 Release " + getRelease();
    }

    public static String getRelease() {
        String rc;
        try {
            // The release is read from the ISINF variable of the MAXVARS service. A server that is
            // not available shows up as a NullPointerException, which is mapped to "Unretrievable"
            // like remote and Maximo errors.
            MaxVarServiceRemote mvs = (MaxVarServiceRemote) MXServer.getMXServer().lookup("MAXVARS");
            rc = mvs.getString("ISINF", null);
        } catch (NullPointerException e) {
            rc = "Unretrievable";
        } catch (RemoteException e) {
            rc = "Unretrievable";
        } catch (MXException e) {
            rc = "Unretrievable";
        }

        return rc;
    }

    /**
     * The master switch informer.stats and the per-area switch must both be "true" or "1", case
     * ignored. For example, informer.stats=TRUE with informer.stats.notification=0 gives false. A
     * RemoteException while reading either property also gives false.
     */
    public static boolean isTrackingNotification() {
        try {
            String tracking = MXServer.getMXServer().getProperty("informer.stats");
            String n = MXServer.getMXServer().getProperty("informer.stats.notification");
            return ("true".equalsIgnoreCase(tracking) || "1".equalsIgnoreCase(tracking)) &&
                            ("true".equalsIgnoreCase(n) || "1".equalsIgnoreCase(n));
        } catch (RemoteException e) {
            return false;
        }
    }

    /**
     * Same two-switch rule as isTrackingNotification, with informer.stats.catalog as the second
     * property.
     */
    public static boolean isTrackingCatalog() {
        try {
            String tracking = MXServer.getMXServer().getProperty("informer.stats");
            String c = MXServer.getMXServer().getProperty("informer.stats.catalog");
            return ("true".equalsIgnoreCase(tracking) || "1".equalsIgnoreCase(tracking)) &&
                            ("true".equalsIgnoreCase(c) || "1".equalsIgnoreCase(c));
        } catch (RemoteException e) {
            return false;
        }
    }

    /**
     * Same two-switch rule, with informer.stats.push as the second property.
     */
    public static boolean isTrackingPush() {
        try {
            String tracking = MXServer.getMXServer().getProperty("informer.stats");
            String p = MXServer.getMXServer().getProperty("informer.stats.push");
            return ("true".equalsIgnoreCase(tracking) || "1".equalsIgnoreCase(tracking)) &&
                            ("true".equalsIgnoreCase(p) || "1".equalsIgnoreCase(p));
        } catch (RemoteException e) {
            return false;
        }
    }

    /**
     * Same two-switch rule, with informer.stats.retrieval as the second property.
     */
    public static boolean isTrackingRetrieval() {
        try {
            String tracking = MXServer.getMXServer().getProperty("informer.stats");
            String r = MXServer.getMXServer().getProperty("informer.stats.retrieval");
            return ("true".equalsIgnoreCase(tracking) || "1".equalsIgnoreCase(tracking)) &&
                            ("true".equalsIgnoreCase(r) || "1".equalsIgnoreCase(r));
        } catch (RemoteException e) {
            return false;
        }
    }

    public static boolean isMaximoRunning() {
        // Starts from the server-info running flag.
        boolean maximoRunning = MXServerInfo.getMXServerInfo().isRunning();
        // Only when informer.stopOnRMIShutdown is set (default false) is the server also looked up
        // by its RMI URL in the registry. Any Throwable from that lookup, or a URL that stays
        // null, turns the answer into false.
        if (maximoRunning && PropUtils.getBooleanMaxProp("informer.stopOnRMIShutdown", false)) {
            try {
                if (instanceURL == null) {
                    // Fetched at most once while it keeps returning non-null. A null result leaves
                    // the field empty, so the next call asks again.
                    instanceURL = MXServer.getMXServer().getURL();
                }
                if (instanceURL != null) {
                    Naming.lookup(instanceURL);
                } else {
                    maximoRunning = false;
                }
            } catch (Throwable t) {
                return false;
            }
        }
        return maximoRunning;
    }

    /**
     * Deletes every row matching the set's complete where clause with one SQL statement on the
     * set's table, without loading the records. Errors are logged, not thrown, and the statement
     * and connection are released in finally.
     */
    public static void directDelete(MboSetRemote mboSet) {
        if (mboSet == null) {
            return;
        }

        String table = null;
        String where = null;
        Statement s = null;
        ConnectionKey key = null;

        try {
            key = mboSet.getUserInfo().getConnectionKey();
            Connection c = MXServer.getMXServer().getDBManager().getConnection(key);
            s = c.createStatement();

            where = mboSet.getCompleteWhere();
            // A null or blank where clause becomes "1=1", so an unfiltered set produces "delete
            // TABLE where 1=1" and removes every row of that table.
            if (where == null || where.trim().length() <= 0) {
                where = "1=1";
            }

            table = mboSet.getMboSetInfo().getEntityName();

            s.executeUpdate("delete " + table + " where " + where);
            // The delete is committed on this connection before freeConnection hands it back to
            // DBManager.
            c.commit();
        } catch (Throwable t) {
            INFORMER_LOGGER.error("Error direct deleting " + table + " with where clause " + where, t);
        } finally {
            close(s);
            // The key stays null only when the failure came before a connection key was obtained;
            // then nothing was taken and nothing is freed. A RemoteException from freeConnection
            // is ignored.
            if (key != null) {
                try {
                    MXServer.getMXServer().getDBManager().freeConnection(key);
                } catch (RemoteException e) {
                }
            }
        }
    }

    /**
     * Performs a bulk delete via JDBC statement on the table underlying the supplied
     * Mbo. The SiteID and OrgID are not getting filtered, please be aware before use.
     * 
     * @param userInfo
     *            The UserInfo to use
     * @param mboName
     *            The Mbo to derive the Entity name from
     * @param whereClause
     *            The select where clause
     * @return the number of rows that were deleted
     * @throws SQLException
     * @throws RemoteException
     */
    public static int deleteViaJDBC(psdi.security.UserInfo userInfo, String mboName, String whereClause)
            throws RemoteException, SQLException {

        MXServer mxServer = MXServer.getMXServer();
        DBManager dbManager = mxServer.getDBManager();
        ConnectionKey key = userInfo.getConnectionKey();
        Connection c = dbManager.getConnection(key);
        int numDeleted;
        try {
            Statement s = c.createStatement();
            try {
                // The table name comes from the data dictionary cached under MAXIMODD, so mboName
                // is an object name that gets mapped to its entity table.
                MaximoDD maximoDD = (MaximoDD) mxServer.getFromMaximoCache("MAXIMODD");
                String table = maximoDD.getMboSetInfo(mboName).getEntityName();

                String query;
                // A null or blank clause gives "DELETE table" with no filter, which removes all
                // rows.
                if (whereClause == null || whereClause.trim().isEmpty()) {
                    query = new SqlFormat("DELETE " + table).format();
                } else {
                    query = new SqlFormat("DELETE " + table + " WHERE " + whereClause).format();
                }
                // The result is the JDBC update count, returned as numDeleted.
                numDeleted = s.executeUpdate(query);
                c.commit();
            } finally {
                // The inner finally closes the statement before the outer finally frees the
                // connection. Both run even when the delete throws, and the SQLException then
                // reaches the caller.
                NotifyUtil.close(s);
            }
        } finally {
            dbManager.freeConnection(key);
        }
        return numDeleted;
    }

    public static int deleteIteratively(psdi.security.UserInfo userInfo, String mboName, String whereClause)
            throws RemoteException, MXException {
        // Forwards unchanged to MboUtil, as visitMbos, collectUniqueIds and visitMbosWithRetry do.
        return MboUtil.deleteIteratively(userInfo, mboName, whereClause);
    }

    public static int visitMbos(@NotNull psdi.security.UserInfo userInfo, @NotNull String mboName,
            @NotNull String whereClause, @NotNull MboVisitor visitor) throws RemoteException, MXException {
        return MboUtil.visitMbos(userInfo, mboName, whereClause, visitor);
    }

    public static ImmutableLongSet collectUniqueIds(@NotNull psdi.security.UserInfo userInfo, @NotNull String mboName,
            @NotNull String whereClause) throws RemoteException, MXException {
        return MboUtil.collectUniqueIds(userInfo, mboName, whereClause);
    }

    public static int visitMbosWithRetry(@NotNull psdi.security.UserInfo userInfo, @NotNull String mboName,
            @NotNull String whereClause, @NotNull MboVisitor visitor, int concurrentModificationRetries)
            throws RemoteException, MXException {
        return MboUtil.visitMbosWithRetry(
            userInfo, mboName, whereClause, visitor, concurrentModificationRetries);
    }

    /**
     * Opens a new set for mboName, visits the record with the given unique id and saves the set.
     * It returns false without saving when no such record exists. The set is cleaned up and
     * cleared on every path.
     */
    public static boolean visitSingleMbo(@NotNull psdi.security.UserInfo userInfo, @NotNull String mboName,
                                         long uniqueId, @NotNull MboVisitor visitor) throws RemoteException, MXException {
        MXServer mxServer = MXServer.getMXServer();

        MboSetRemote mboSet = mxServer.getMboSet(mboName, userInfo);
        boolean found = false;
        try {
            MboRemote mbo = mboSet.getMboForUniqueId(uniqueId);
            if (mbo == null) {
                return false;
            }
            visitor.visit(mbo);
            // Saving after the visit stores whatever the visitor changed. If visit or save throws,
            // the exception propagates after the finally block.
            mboSet.save();
            found = true;
        } finally {
            NotifyUtil.closeAndCleanup(mboSet);
        }
        return found;
    }

    /**
     * Callback for the visiting helpers. It may change the record, and visitSingleMbo saves those
     * changes afterwards.
     */
    public interface MboVisitor {
        void visit(@NotNull MboRemote mbo) throws RemoteException, MXException;
    }

    /**
     * Builds a title for the record a notification points to: OBJECTNAME names the related object
     * and RECORDID selects the record by unique id. It returns null when OBJECTNAME is null, no
     * set is returned, the record is missing, or a RemoteException occurs.
     */
    public static String getTitle(UserNotificationRemote n) throws MXException {
        try {
            if (n.isNull("OBJECTNAME")) {
                return null;
            }

            MboSetRemote objectSet = n.getMboSet("OBJECT", n.getString("OBJECTNAME"));
            if (objectSet == null) {
                return null;
            }

            MboRemote obj = objectSet.getMboForUniqueId(n.getLong("RECORDID"));
            StringBuilder sb = new StringBuilder();
            String[] keys = objectSet.getKeyAttributes();

            if (obj == null) {
                return null;
            }
            boolean hasSite = false;
            for (String key : keys) {
                // ORGID is left out of the title; SITEID is appended after the other keys.
                if (key.equals("SITEID")) {
                    hasSite = true;
                } else if (key.equals("ORGID")) {
                    continue;
                } else {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(key).append(" = ").append(obj.getString(key));
                }
            }

            // Worked example: with keys WONUM, SITEID and ORGID holding 100, S1 and O1, the title
            // becomes "WONUM = 100, SITEID = S1".
            if (hasSite) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append("SITEID = ").append(obj.getString("SITEID"));
            }

            // The description is appended only when the object defines a DESCRIPTION attribute.
            if (objectSet.getMboSetInfo().getMboValueInfo("DESCRIPTION") != null) {
                sb.append(", ").append(obj.getString("DESCRIPTION"));
            }

            String ret = sb.toString();
            // The title is cut to the declared length of the TITLE field. For example, a
            // 120-character title with a 100-character field keeps its first 100 characters.
            int fieldLength = n.getMboValueData("TITLE").getLength();
            if (ret.length() > fieldLength) {
                ret = ret.substring(0, fieldLength);
            }
            return ret;
        } catch (RemoteException e) {
            INFORMER_LOGGER.error(e);
        }
        return null;
    }

    /**
     * Returns the printStackTrace output, causes included, as one string.
     */
    public static String stringifyStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));

        return sw.toString();
    }

    public static Collection<String> getSystemLanguages() throws RemoteException, MXException {
        if (null == sSystemLanguages) {
            // Takes the first column of each row of the server's language list, then sorts the
            // codes and caches them.
            String[][] langList = MXServer.getMXServer().getLanguageList();
            List<String> langCodes = new ArrayList<String>(langList.length);
            for (String[] lang : langList) {
                langCodes.add(lang[0]);
            }
            Collections.sort(langCodes);
            sSystemLanguages = Collections.unmodifiableList(langCodes);
        }
        return sSystemLanguages;
    }

    /**
     * With no informer.lang.whitelist.csv, the result is all system languages. Otherwise it is the
     * system languages kept by the upper-cased whitelist, plus the base language. For example,
     * system [DE, EN, FR], whitelist "fr,es" and base EN give [EN, FR]; ES is dropped because the
     * system lacks it.
     */
    public static Collection<String> getLangCodes() throws RemoteException, MXException {
        if (null == sInformerLanguages) {
            String supportedLangcodeCsv = PropUtils.getMaxProp("informer.lang.whitelist.csv",null);
            Set<String> langCodeWhitelist = StringUtils.splitSetByDelimiter(supportedLangcodeCsv, ",");

            Set<String> supportedLangcodeSet;
            if (langCodeWhitelist.isEmpty()) {
                supportedLangcodeSet = new HashSet<String>(NotifyUtil.getSystemLanguages());
            } else {
                Set<String> langCodeWhiltelistUpper = new HashSet<String>(langCodeWhitelist.size());
                for (String langCode : langCodeWhitelist) {
                    langCodeWhiltelistUpper.add(langCode.toUpperCase());
                }
                supportedLangcodeSet = new HashSet<String>(NotifyUtil.getSystemLanguages());
                supportedLangcodeSet.retainAll(langCodeWhiltelistUpper);
                // The base language is added even when the whitelist does not name it.
                supportedLangcodeSet.add(MXServer.getMXServer().getBaseLang());
            }
            
            ArrayList<String> supportedLangcodeList = new ArrayList<String>(supportedLangcodeSet);
            Collections.sort(supportedLangcodeList);
            supportedLangcodeList.trimToSize();
            sInformerLanguages = Collections.unmodifiableList(supportedLangcodeList);
        }
        return sInformerLanguages;
    }

    @Nullable
    public static Boolean evalCatalogCondition(long catalogId, long revision, MboRemote mbo)
            throws RemoteException, MXException, NoSuchCatalogException {
        // Looks up the catalog revision in CatalogCache, which throws NoSuchCatalogException when
        // it is absent, then evaluates the catalog with the overload below.
        return evalCatalogCondition(NotificationEventListenerManager.CatalogCache.getCatalogOrThrow(catalogId, revision), mbo);
    }

    @Nullable
    public static Boolean evalCatalogCondition(CachedCatalog catalog, MboRemote mbo)
            throws MXException, RemoteException  {
        // The checks run in a fixed order: named condition, custom class, plain expression. The
        // first non-empty field decides and later fields are ignored. A null result means no
        // condition is set, which callers can tell apart from false.
        if (!StringUtils.isEmpty(catalog.conditionName)) {
            timerCondExpExec.start();
            // The named condition is fetched from the server's condition cache and evaluated
            // against the record.
            boolean result = MXServer.getMXServer().getConditionCache().get(catalog.conditionName).evaluate(mbo);
            timerCondExpExec.stop();
            return result;
        } else if (!StringUtils.isEmpty(catalog.conditionClass)) {
            try {
                // A new instance of the class is created on each call and given conditionExpr. Any
                // failure to load, instantiate, cast or evaluate is rethrown as
                // MXApplicationException with the key conditionClassError.
                CustomCondition evaluator = (CustomCondition) InformerClassUtils
                        .loadClass(catalog.conditionClass).newInstance();
                timerCondExpExec.start();
                boolean result = evaluator.evaluateCondition(mbo, catalog.conditionExpr);
                timerCondExpExec.stop();
                return result;
            } catch (Exception e) {
                throw new MXApplicationException("system", "conditionClassError", new Object[]{catalog.conditionClass}, e);
            }
        } else if (!StringUtils.isEmpty(catalog.conditionExpr)) {
            timerCondExpExec.start();
            boolean result = MaxConditionCache.getExpressionEvaluator()
                    .evaluateCondition(mbo, catalog.conditionExpr);
            timerCondExpExec.stop();
            return result;
        } else {
            return null;
        }
    }

    /**
     * The base is informer.system.deploy.url when set; otherwise it is mxe.int.webappurl with the
     * path /maximo/informer/apps/. The lower-cased notification name is resolved against that
     * base. A malformed base is reported as appLinkNoDeployURL.
     */
    public static String getAppDownloadUrl(@NotNull String notificationName)
            throws RemoteException, MXApplicationException {
        try {
            String urlStr = PropUtils.getMaxProp("informer.system.deploy.url", null);
            URL url;
            if (urlStr == null) {
                urlStr = MXServer.getMXServer().getProperty("mxe.int.webappurl");
                url = new URL(urlStr);
                // An explicit port other than 80 or 443 is kept by resolving the path against the
                // full URL. Otherwise the URL is rebuilt from protocol and host only; a URL
                // without a port reports -1 and takes this branch.
                if (url.getPort() > 0 && url.getPort() != 80 && url.getPort() != 443) {
                    url = new URL(url, "/maximo/informer/apps/");
                } else {
                    url = new URL(url.getProtocol(), url.getHost(), "/maximo/informer/apps/");
                }
            } else {
                if (!urlStr.endsWith("/")) {
                    // The trailing slash makes the name resolve beneath the last path segment.
                    // Without it, a base ending in apps with the name MyNotif would replace apps
                    // instead of giving apps/mynotif.
                    urlStr += '/';
                }
                url = new URL(urlStr);
            }
            return new URL(url, notificationName.toLowerCase()).toString();
        } catch (MalformedURLException e) {
            throw new MXApplicationException("informer", "appLinkNoDeployURL");
        }
    }

    public static UserInfo getLocalUserInfo(String userId) throws MXException, RemoteException {
        UserInfo userInfo = MXServer.getMXServer().getUserInfo(userId);
        // The user info is marked as a local session before it is returned.
        userInfo.setLocalSession(true);
        return userInfo;
    }

    public enum TrackingType {
        NOTIFICATION,
        CATALOG,
        PUSH;
    }

}
