/*
 * Caches Informer sessions in memory, indexed two ways: a map keyed by session key for lookups and
 * a priority queue ordered by timeout so that expired sessions can be drained from the front. Both
 * structures change together under one lock, which keeps them in step. getValidSessionForId
 * re-reads the ISSESSION row first and drops the session if the row is gone or expired; otherwise
 * it refreshes the cached copy from the row. popSessionsBeforeThreshold removes sessions whose
 * timeout falls before a given date and returns them.
 */
package com.vallezo.maximo.notify.security;

import com.vallezo.maximo.notify.NotifySessionRemote;
import com.vallezo.maximo.notify.NotifySesssionSetRemote;
import com.vallezo.maximo.notify.util.NotifyUtil;
import com.vallezo.maximo.util.MXServerFactory;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;

import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;

class SessionCache {
    private final Object datastructureLock = new Object();
    private Map<String, SessionInfo> sessionsById = new HashMap<>();
    /**
     * The queue is a min-heap on getTimeout, so peek returns the session that expires first. A
     * session's position is fixed when it is added, so a changed timeout takes effect only after
     * storeSession removes it and adds it again.
     */
    private Queue<SessionInfo> sessionsByAge = new PriorityQueue<SessionInfo>(10, new Comparator<SessionInfo>() {
        @Override
        public int compare(SessionInfo o1, SessionInfo o2) {
            long x = o1.getTimeout();
            long y = o2.getTimeout();
            return (x < y) ? -1 : ((x == y) ? 0 : 1);
        }
    });

    void storeSession(SessionInfo session) {
        synchronized(datastructureLock) {
            String sessionId = session.getSessionKey();
            sessionsById.put(sessionId, session);
            // Removal matches through SessionInfo.equals, which compares session keys, so an older
            // object with the same key is dropped before the add and the queue holds one entry per
            // key.
            sessionsByAge.remove(session);
            sessionsByAge.add(session);
        }
    }

    void removeSession(String sessionId) {
        synchronized(datastructureLock) {
            SessionInfo cachedSession = sessionsById.get(sessionId);
            if (cachedSession != null) {
                sessionsById.remove(sessionId);
                sessionsByAge.remove(cachedSession);
            }
        }
    }

    /**
     * Preferred way to get a Informer session.  This fetches the session from persistence to determine if the session
     * needs to be removed or not.  In addition, it updates certain cached data (such as lastActive and timeout 
     * epochs) from persistence.
     */
    SessionInfo getValidSessionForId(String sessionId) throws RemoteException, MXException {
        // Persistence is read on every call, even for cached sessions, so a row that was deleted
        // or expired elsewhere is noticed here.
        SessionInfo sessionFromDb = fetchFromPersistence(sessionId);
        if (sessionFromDb == null || !sessionFromDb.isValid()) {
            removeSession(sessionId);
            return null;
        } else {
            SessionInfo sessionFromCache = fetchFromCache(sessionId);
            if (sessionFromCache != null) {
                sessionFromCache.setTimeout(sessionFromDb.getTimeout());
                // The timeout always comes from the database, but last-active only moves forward:
                // if the cache holds 5000 and the row holds 4000, the 5000 is kept.
                if (sessionFromDb.getLastActive() > sessionFromCache.getLastActive()) {
                    sessionFromCache.setLastActive(sessionFromDb.getLastActive());
                }
            }
            // A cached entry is kept and re-stored; the freshly loaded object is cached only when none exists.
            SessionInfo result = (sessionFromCache != null) ? sessionFromCache : sessionFromDb;
            storeSession(result);
            return result;
        }
    }

    private SessionInfo fetchFromCache(String sessionId) throws RemoteException, MXException {
        synchronized(datastructureLock) {
            return sessionsById.get(sessionId);
        }
    }

    SessionInfo updateLastActive(String sessionId) throws RemoteException, MXException {
        return updateLastActive(sessionId, MXServer.getMXServer().getDate().getTime());
    }

    /**
     * The long argument becomes the session's last-active time. The method looks in the cache
     * first, falls back to the ISSESSION row, and caches whatever it finds; it returns null if
     * neither has the key and does not check validity.
     */
    SessionInfo updateLastActive(String sessionId, long timeout) throws RemoteException, MXException {
        SessionInfo sessionInfo = fetchFromCache(sessionId);
        if (sessionInfo == null) {
            sessionInfo = fetchFromPersistence(sessionId);
        }
        if (sessionInfo != null) {
            sessionInfo.setLastActive(timeout);
            storeSession(sessionInfo);
        }
        return sessionInfo;
    }

    private SessionInfo fetchFromPersistence(String sessionId) throws RemoteException, MXException {
        MXServer mxServer = MXServerFactory.getMXServer();
        UserInfo userInfo = mxServer.getSystemUserInfo();
        NotifySesssionSetRemote sessionSet = (NotifySesssionSetRemote) mxServer.getMboSet("ISSESSION", userInfo);
        try {
            SqlFormat sqlf = new SqlFormat("sessionkey = :1");
            sqlf.setObject(1, "ISSESSION", "SESSIONKEY", sessionId);
            sessionSet.setWhere(sqlf.format());
            // getMbo(0) returns the first matching row, or null when no row matches.
            NotifySessionRemote sessionMbo = (NotifySessionRemote) sessionSet.getMbo(0);
            return (sessionMbo == null) ? null : new SessionInfo(sessionMbo);
        } finally {
            // This runs on both the return and the exception paths, so the set is always handed to
            // closeAndCleanup.
            NotifyUtil.closeAndCleanup(sessionSet);
        }
    }

    /**
     * Because the queue head always has the earliest timeout, the loop can stop at the first
     * session at or past the threshold. With timeouts 900, 1000 and 1200 and a threshold of 1000,
     * only 900 is popped. Popped sessions are removed from both structures but are not closed or
     * deleted from the table here.
     */
    Collection<SessionInfo> popSessionsBeforeThreshold(Date threshold) {
        synchronized(datastructureLock) {
            Collection<SessionInfo> poppedSessions = new ArrayList<>();
            SessionInfo next = sessionsByAge.peek();
            long thresholdMillis = threshold.getTime();
            while (next != null && next.getTimeout() < thresholdMillis) {
                poppedSessions.add(next);
                sessionsByAge.poll();
                sessionsById.remove(next.getSessionKey());
                next = sessionsByAge.peek();
            }
            return poppedSessions;
        }
    }
}
