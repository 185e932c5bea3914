/*
 * Request threads check a session id against the in-memory SessionCache and get a NotifyFault when
 * the id is unknown, its anonymous flag differs from the one asked for, it belongs to another
 * non-default user, or it lacks the asked-for profile; each lookup that passes is recorded in the
 * cache as activity. One shared instance holds the cache, which is also read by a background task
 * that startUp schedules each minute on a single daemon thread. That task takes the cached
 * sessions due before a cutoff and writes their activity and new expiry to ISSESSION over JDBC.
 * The renewal runs only after startUp and stops for good at shutDown.
 */
package com.vallezo.maximo.notify.security;

import com.vallezo.maximo.notify.NotifySesssionSetRemote;
import com.vallezo.maximo.notify.err.InformerException;
import com.vallezo.maximo.notify.util.InformerProp;
import com.vallezo.maximo.notify.util.NotifyConstants;
import com.vallezo.maximo.notify.util.NotifyFault;
import com.vallezo.maximo.notify.util.NotifyUtil;
import com.vallezo.maximo.notify.util.PropUtil;
import com.vallezo.maximo.notify.util.PropUtils;

import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.ConnectionKey;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXRowUpdateException;
import psdi.util.logging.MXLogger;

/**
 * Validates Informer sessions, creates and removes ISSESSION records, and periodically writes the
 * cached last activity and new expiry of sessions back to the ISSESSION table.
 */
@SuppressWarnings("WeakerAccess")
public class SessionManager {
    /**
     * Base name for the refresh thread; later threads from the same factory get a number appended.
     */
    public static final String THREAD_LABEL = "Informer-SessionRefresh";

    private static final MXLogger logger = NotifyConstants.INFORMER_LOGGER;

    /**
     * Created once when the class loads, so getInstance normally returns this object without
     * building another.
     */
    private static SessionManager singleton = new SessionManager();

    /**
     * Shared between request threads, which read it and mark activity, and SessionRenewTask, which
     * collects sessions from it for write-back.
     */
    private final SessionCache mSessionCache = new SessionCache();

    private final ScheduledExecutorService executor;
    /**
     * Read and written only inside synchronized (this), so startUp schedules the task at most
     * once.
     */
    private boolean started = false;

    /**
     * Kept so shutDown can cancel the periodic task.
     */
    private ScheduledFuture<?> sessionRenewTask;

    private SessionManager() {
        // The pool has one core thread, so renewal runs are never concurrent with each other.
        executor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
            int sequence = 0;

            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r);

                // The first thread is named "Informer-SessionRefresh"; if the pool ever makes a
                // replacement, it becomes "Informer-SessionRefresh1", then "...2", and so on.
                thread.setName(sequence < 1 ? THREAD_LABEL : THREAD_LABEL + sequence);
                // Priority 3 is below Thread.NORM_PRIORITY (5), and the daemon flag keeps the
                // thread from holding the JVM open.
                thread.setPriority(3);
                thread.setDaemon(true);

                sequence++;

                return thread;
            }
        });
    }

    public static SessionManager getInstance() {
        if (singleton == null) {
            singleton = new SessionManager();
        }

        return singleton;
    }

    /**
     * Adds one check to the instance method: a valid session whose user id is null or blank is
     * rejected with "usernameRequired".
     */
    public static SessionInfo getValidNotifySession(String sessionId, UserInfo userInfo) throws NotifyFault {
        SessionInfo session = getInstance().getValidNotifySession0(sessionId, userInfo);
        if (session.getUserId() == null || session.getUserId().trim().isEmpty()) {
            throw new NotifyFault(new InformerException("usernameRequired"));
        }

        return session;
    }

    @NotNull
    public static SessionInfo getValidNotifySessionForProfile(String sessionId, String profile, UserInfo userInfo) throws NotifyFault {
        SessionInfo session = getInstance().getValidNotifySessionForProfile0(sessionId, profile, userInfo);
        if (session.getUserId() == null || session.getUserId().trim().isEmpty()) {
            throw new NotifyFault(new InformerException("usernameRequired"));
        }

        return session;
    }

    public static void removeSession(String sessionId) throws NotifyFault {
        getInstance().removeSession0(sessionId);
    }

    /**
     * The anonymous variants skip the user-id check, since anonymous sessions are not expected to
     * carry a user.
     */
    public static SessionInfo getValidNotifyAnonymousSession(String sessionId, UserInfo userInfo) throws NotifyFault {
        return getInstance().getValidNotifyAnonymousSession0(sessionId, userInfo);
    }

    public static SessionInfo getValidNotifyAnonymousSessionForProfile(String sessionId, String profile, UserInfo userInfo) throws NotifyFault {
        return getInstance().getValidNotifyAnonymousSessionForProfile0(sessionId, profile, userInfo);
    }

    public void startUp() {
        synchronized (this) {
            if (! started) {
                // Fixed delay: the first run starts one minute after startUp, and each later run
                // starts one minute after the previous one finishes.
                sessionRenewTask = executor.scheduleWithFixedDelay(new SessionRenewTask(), 1, 1, TimeUnit.MINUTES);
            }

            started = true;
        }
    }

    public void shutDown() {
        synchronized (this) {
            if (sessionRenewTask != null) {
                // cancel(true) interrupts a run that is in progress; shutdownNow then stops the
                // executor, which is never recreated.
                sessionRenewTask.cancel(true);
            }

            executor.shutdownNow();
        }
    }

    public SessionInfo getValidNotifySession0(String sessionId, UserInfo userInfo) throws NotifyFault {
        return getValidSession0(sessionId, false, userInfo);
    }

    @NotNull
    public SessionInfo getValidNotifySessionForProfile0(String sessionId, String profile, UserInfo userInfo) throws NotifyFault {
        return getValidSessionForProfile0(sessionId, false, profile, userInfo);
    }

    public void removeSession0(String sessionId) throws NotifyFault {
        // The cache entry goes first, so later lookups fail even if the database delete below
        // fails.
        mSessionCache.removeSession(sessionId);

        int attemptNum = 1;
        boolean successful = false;

        // Only MXRowUpdateException is retried, with no pause. Attempt 1 fails and attemptNum
        // becomes 2, attempt 2 fails and it becomes 3, attempt 3 fails and the check 3 < 3 throws,
        // so there are three tries in all. Every other failure throws at once.
        while (! successful) {
            MboSetRemote sessionSet = null;
            try {
                MXServer mxServer = MXServer.getMXServer();

                sessionSet = mxServer.getMboSet("ISSESSION", mxServer.getSystemUserInfo());

                SqlFormat sqlf = new SqlFormat("sessionkey = :1");
                sqlf.setObject(1, "ISSESSION", "SESSIONKEY", sessionId);

                sessionSet.setWhere(sqlf.format());

                // An unknown key matches no rows, so the loop ends successfully without deleting
                // anything.
                sessionSet.deleteAll();
                sessionSet.save();

                successful = true;
            } catch (MXRowUpdateException e) {
                if (attemptNum < 3) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(String.format("Unable to remove session '%s' due to %s (\"%s\"). Trying again.", sessionId, e.getClass().getName(), e.getMessage()));
                    }

                    ++attemptNum;
                } else {
                    logger.error(String.format("Unable to remove session '%s' due to %s (\"%s\"). Giving up.", sessionId, e.getClass().getName(), e.getMessage()));

                    throw new NotifyFault(e);
                }
            } catch (RemoteException e) {
                throw new NotifyFault(e);
            } catch (MXException e) {
                throw new NotifyFault(e);
            } finally {
                // Each attempt gets a fresh set and closes it here, whether or not the attempt
                // worked.
                NotifyUtil.closeAndCleanup(sessionSet);
            }
        }
    }

    public SessionInfo getValidNotifyAnonymousSession0(String sessionId, UserInfo userInfo) throws NotifyFault {
        return getValidSession0(sessionId, true, userInfo);
    }

    @NotNull
    public SessionInfo getValidNotifyAnonymousSessionForProfile0(String sessionId, String profile, UserInfo userInfo) throws NotifyFault {
        return getValidSessionForProfile0(sessionId, true, profile, userInfo);
    }

    private SessionInfo getValidSession0(String sessionId, boolean isAnonymous, UserInfo userInfo) throws NotifyFault {
        // A null or blank id is rejected before the cache is consulted.
        if (sessionId == null || sessionId.trim().isEmpty()) {
            throw new NotifyFault("[informer:invalidSession]");
        }

        SessionInfo session;

        try {
            session = mSessionCache.getValidSessionForId(sessionId);

            if (session == null) {
                throw new NotifyFault("[informer:invalidSession]");
            } else if (session.isAnonymous() != isAnonymous) {
                throw new NotifyFault("[informer:unauthorizedSession]");
            } else if (!isAnonymous && !session.getUserId().equals(userInfo.getUserName()) && ! isDefaultUser(userInfo.getUserName())) {
                throw new NotifyFault("[informer:unauthorizedSession]");
            }
        } catch (RemoteException |MXException e) {
            throw new NotifyFault(e);
        }

        // A failure to mark activity is only logged; the session, already validated, is still
        // returned.
        try {
            // Update the session recently used.
            mSessionCache.updateLastActive(sessionId);
        } catch (RemoteException |MXException e) {
            logger.error("Session could not be renewed", e);
        }

        return session;
    }

    /**
     * Reads the identifier class name from the informer.userIdentifier property, falling back to
     * DefaultUserIdentifier. On every call it builds a new instance through the public no-argument
     * constructor. Any reflection failure is logged and reported as an unauthorized session rather
     * than granting access.
     */
    private Boolean isDefaultUser(String userId) {
        String className;
        InformerProp identifierProp = PropUtil.INSTANCE.getProp("informer.userIdentifier");
        if (identifierProp != null) {
            className = identifierProp.asString("com.vallezo.maximo.notify.security.DefaultUserIdentifier");
        } else {
            className = "com.vallezo.maximo.notify.security.DefaultUserIdentifier";
        }
        UserIdentifier identifier;
        try {
            identifier = (UserIdentifier) Class.forName(className)
            .getConstructor().newInstance();
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException | ClassNotFoundException e) {
            logger.error("The default users could not be identified.", e);
            throw new NotifyFault("[informer:unauthorizedSession]");
        }

        return identifier.isDefaultUser(userId);
    }

    @NotNull
    private SessionInfo getValidSessionForProfile0(String sessionId, boolean isAnonymous, String profile, UserInfo userInfo) throws NotifyFault {
        // A blank profile fails before the session lookup, so no activity is recorded for that
        // call.
        if (profile == null || profile.trim().length() <= 0) {
            throw new NotifyFault("[informer:unauthorizedSession]");
        }

        SessionInfo session = getValidSession0(sessionId, isAnonymous, userInfo);

        if (session.isValidForProfile(profile)) {
            return session;
        }

        throw new NotifyFault("[informer:unauthorizedSession]");
    }

    /**
     * Pairs the new session key with the expiry that the created row holds in its EXPIRES field.
     */
    public static class SessionResult {
        public final String sessionKey;
        public final Date expiration;

        SessionResult(String sessionKey, Date expiration) {
            this.sessionKey = sessionKey;
            this.expiration = expiration;
        }
    }

    public SessionResult createSession(@NotNull SessionInfo sessionInfo) throws RemoteException, MXException {
        MXServer mxServer = MXServer.getMXServer();

        // The set is cast to the Informer session set type so that addSession can build the row
        // from sessionInfo. The set is closed in the finally block even when addSession throws.
        NotifySesssionSetRemote sessionSet = (NotifySesssionSetRemote) mxServer.getMboSet("ISSESSION", mxServer.getSystemUserInfo());
        try {
            MboRemote sessionMbo = sessionSet.addSession(sessionInfo);
            return new SessionResult(sessionInfo.getSessionKey(), sessionMbo.getDate("EXPIRES"));
        } finally {
            NotifyUtil.closeAndCleanup(sessionSet);
        }
    }

    private class SessionRenewTask implements Runnable {

        public void run() {
            try {
                // The value returned for informer.session.timeout (called with 10) is taken as
                // minutes and turned into milliseconds; for example, 10 gives 600000.
                final long timeoutPeriod = PropUtils.getLongMaxProp("informer.session.timeout", 10) * 60000;
                final Date thePresent = MXServer.getMXServer().getDate();
                // The cutoff is half a timeout ahead of the server time. With a 10-minute timeout
                // and now = T, the cutoff is T + 300000 ms.
                final Date cutoffDate = new Date(thePresent.getTime() + (timeoutPeriod / 2));

                Collection<SessionInfo> sessions = mSessionCache.popSessionsBeforeThreshold(cutoffDate);

                if (sessions.size() > 0) {
                    final DBManager dbManager = MXServer.getMXServer().getDBManager();
                    final ConnectionKey key = dbManager.getSystemConnectionKey();

                    try {
                        // One system connection serves the whole batch and is released through the
                        // same key in the outer finally.
                        Connection connection = dbManager.getConnection(key);
                        // The "expires < ?" guard updates a row only when its stored expiry is
                        // earlier than the new one, so an expiry already pushed later is never
                        // pulled back. A deleted session simply matches no row.
                        PreparedStatement ps = connection.prepareStatement("UPDATE issession SET lastactive = ?, expires = ? WHERE sessionid = ? AND expires < ?");
                        try {
                            for (SessionInfo session : sessions) {
                                final Timestamp lastActivity = new Timestamp(session.getLastActive());
                                // The new expiry is the last activity plus the timeout; for
                                // example, activity at 10:00:00 with a 10-minute timeout gives
                                // 10:10:00.
                                final Timestamp newExpiry = new Timestamp(lastActivity.getTime() + timeoutPeriod);

                                // If that expiry is already in the past, the row is left alone.
                                // For example, activity at 10:00:00 with a 10-minute timeout,
                                // written back at 10:10:05, is 5000 ms late.
                                if (newExpiry.before(thePresent)) {
                                    logger.warn(String.format("Session '%s' could not be renewed because the write-back cache was not flushed in a timely manner. We are too late by %dms.", session.getSessionKey(), (thePresent.getTime() - newExpiry.getTime())));
                                } else {
                                    ps.setTimestamp(1, lastActivity);
                                    ps.setTimestamp(2, newExpiry);

                                    // The cached row id is matched against the sessionid column.
                                    ps.setLong(3, session.getSessionRowId());
                                    ps.setTimestamp(4, newExpiry);

                                    long numUpdated = ps.executeUpdate();

                                    if (logger.isDebugEnabled()) {
                                        if (numUpdated > 0) {
                                            logger.debug(String.format("Session %1$s was updated. Last Activity: %2$tF %2$tT. New Expiry: %3$tF %3$tT.", session.getSessionKey(), lastActivity, newExpiry));
                                        } else {
                                            logger.debug(String.format("Session %1$s was not updated by this thread. The session either no longer exists, or was already updated to a later expiry than our target of %2$tF %2$tT.", session.getSessionKey(), newExpiry));
                                        }
                                    }

                                    // Each session is committed on its own, so a failure later in
                                    // the loop keeps the updates already made.
                                    connection.commit();
                                }
                            }
                        } finally {
                            ps.close();
                        }
                    } finally {
                        dbManager.freeConnection(key);
                    }
                } else {
                    logger.debug("No sessions identified for renewal.");
                }
            } catch (Exception e) {
                logger.error("Sessions could not be renewed", e);
            }
        }
    }
}
