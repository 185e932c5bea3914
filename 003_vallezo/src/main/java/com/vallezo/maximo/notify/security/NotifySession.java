package com.vallezo.maximo.notify.security;

import java.rmi.RemoteException;
import java.util.List;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * An in-memory data structure for Informer sessions.  These sessions are persisted into Maximo's ISSESSION 
 * table by Maximo/Informer MBO implementations oF NotifySession.
 * 
 */
public interface NotifySession {
    /**
     * Returns the session's user's loginId.
     */
    String getLoginId();
    
    /**
     * Returns the session's user's loginId
     * @deprecated use {@link #getLoginId()} instead.
     */
    @Deprecated
    String getLoginid(); 

    /**
     * Returns the session's user's user name.
     * @deprecated use {@link #getUserId()} instead.
     */
    @Deprecated
    String getUserName();

    /**
     * Returns the session's session ID and key.  It is a GUID.
     */
    String getSessionKey();

    /**
     * The time, as a UTC offset in milliseconds, past which this session is assumed to be closed and stale and
     * will be cleaned up if possible.
     */
    long getTimeout();

    /**
     * Returns true if <b>getTimeout()</b> is later than the current time.  This session is considered closed
     * otherwise.
     */
    boolean isValid();

    /**
     * The time, as a UTC offset in milliseconds, at which this session was last considered active.
     */
    long getLastActive();

    /**
     * Updates the last active offset value for this session.  This is not synced with the database. 
     */
    void setLastActive(long lastActive);

    /**
     * Updates this session's last active time.  
     * Equivalent to:
     * <code>setLastActive(psdi.server.MXServer.getMXServer().getDate().getTime())</code>.
     * @throws RemoteException
     */
    void updateLastActive() throws RemoteException;

    /**
     * Does this session's client support transaction compression.
     */
    boolean supportsCompressions();

    /**
     * Returns the lock mechanism used to snychronize access to this session.
     * Returns null if not locked.
     */
    Object getLock();

    /**
     * Locks this session using the given object <i>o</i>.
     */
    void setLock(Object o);

    /**
     * In SessionInfo, closing zeroes the timeout so isValid() turns false at once, and notifies
     * the lock if one is set.
     */
    void close();

    String getDeviceName();

    String getDeviceSerialNumber();

    String getDeviceOS();

    /**
     * Profiles are held as one string; SessionInfo splits it on the '|' character.
     */
    String getProfiles();

    String[] getProfilesAsArray();

    List<String> getProfilesAsList();

    /**
     * In SessionInfo, a null or blank profile is never valid; otherwise it must equal the whole
     * profiles string or one '|'-separated entry.
     */
    boolean isValidForProfile(String profile);

    /**
     * Looks up the device row by this session's serial number using the given set, replacing its
     * where clause; returns null when no row matches.
     */
    MboRemote getDevice(MboSetRemote deviceSet) throws MXException,RemoteException;

    String getLangCode();

    boolean supportsSqlite();

    /**
     * Replaces the deprecated getUserName(), which returns the same value in SessionInfo.
     */
    String getUserId();

    boolean isAnonymous();
    /**
     * Returns the platform OS name, such as Android or iOS, that is being used by the component requesting a session.
     */
    String getPlatform();
    
    /**
     * The unique ID of the persisted session row.
     */
    long getSessionRowId();
}
