/*
 * Holds one Informer session's state in memory. It is built either fresh for a new login, with a
 * random UUID key and a timeout of now plus the configured duration, or from a persisted ISSESSION
 * MBO. Both constructors read informer.session.timeout as minutes to set the duration. Validity
 * depends only on time: isValid compares the timeout with the Maximo server clock, falling back to
 * the local clock, and close makes the session invalid by zeroing the timeout. Equality is by
 * session key, which is how SessionCache finds entries, and profile checks split a pipe-separated
 * profile string.
 */
package com.vallezo.maximo.notify.security;

import com.vallezo.maximo.notify.NotifySessionRemote;
import com.vallezo.maximo.notify.util.PropUtils;
import com.vallezo.maximo.notify.util.StringUtils;

import java.rmi.RemoteException;
import java.util.List;
import java.util.UUID;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * An in-memory data structure for Informer sessions.  These sessions are persisted into Maximo's ISSESSION table by
 * Maximo/Informer MBO implementations of NotifySession.
 */
public class SessionInfo implements NotifySession {
    /**
     * Stays -1 for sessions made by the new-session constructor until setSessionRowId is called;
     * the MBO constructor copies the row's unique ID.
     */
    private volatile long sessionRowId = -1;
    private final String sessionKey;
    /**
     * Session length in milliseconds; only the new-session constructor uses it, to compute the
     * first timeout.
     */
    private final long timeoutDuration;
    /**
     * Absolute expiry in epoch milliseconds. It stays 0 when a loaded row has a null EXPIRES and
     * is set to 0 by close; in both cases isValid returns false.
     */
    private volatile long timeout = 0;
    private final String deviceName;
    private final String deviceSerialNumber;
    private volatile long lastActive = 0;
    /**
     * Not final, but it is assigned only in the constructors.
     */
    private boolean compressionSupported = false;
    private final String deviceOS;
    private final String profiles;
    private final String langCode;
    private final boolean supportsSqlite;
    private final String userId;
    private final boolean isAnonymous;
    private final String platform;
    private volatile String loginId;
   
    /**
     * An object that callers supply through setLock; close uses it to wake a waiting thread. Null
     * means no lock has been set.
     */
    private volatile Object lock = null;        
    
    /**
     * Creates a session that has not been persisted: sessionRowId stays -1, isAnonymous is false
     * and platform is null.
     */
    public SessionInfo(String userId, 
                       String deviceName, 
                       String deviceSerialNumber, 
                       String deviceOS, 
                       boolean compressionSupported, 
                       String profiles, 
                       String langCode, 
                       String loginId, 
                       boolean supportsSqlite) throws RemoteException, MXException {
        // The property value is in minutes, so the default of 60 gives 3,600,000 ms. A zero or
        // negative result falls back to 10 minutes, which is 600,000 ms.
        long timeoutDuration = 
            PropUtils.getLongMaxProp("informer.session.timeout", 60L) * 60000;
        if (timeoutDuration <= 0) {
            timeoutDuration = 10 * 60000;
        }
        this.timeoutDuration = timeoutDuration;
        
        this.isAnonymous = false;
        this.compressionSupported = compressionSupported;
        this.supportsSqlite = supportsSqlite;
        this.loginId = loginId;
        this.userId = userId;
        // The Maximo server's clock is used first, and the JVM clock only if that call throws
        // RemoteException, so expiry is measured against the same clock that isValid uses.
        try {
           this.timeout = MXServer.getMXServer().getDate().getTime() + this.timeoutDuration;
        } catch (RemoteException e) {
           this.timeout = System.currentTimeMillis() + this.timeoutDuration;
        }
        // A random UUID string; this key identifies the session in equals and in SessionCache.
        this.sessionKey = UUID.randomUUID().toString();
        try {
            this.lastActive = MXServer.getMXServer().getDate().getTime();
        } catch (RemoteException e) {
            this.lastActive = System.currentTimeMillis();
        }
        this.deviceName = deviceName;
        this.deviceSerialNumber = deviceSerialNumber;
        this.deviceOS = deviceOS;
        this.profiles = profiles;
        this.langCode = langCode;
        this.platform = null;
    }
    
    /**
     * Rebuilds a session from an ISSESSION MBO. The duration is recomputed from the current
     * property value, but the effective timeout comes from the row's EXPIRES.
     */
    public SessionInfo(NotifySessionRemote session) throws RemoteException, MXException {
        long timeoutDuration = 
            PropUtils.getLongMaxProp("informer.session.timeout", 60L) * 60000;
        if (timeoutDuration <= 0) {
            timeoutDuration = 10 * 60000;
        }
        this.timeoutDuration = timeoutDuration;
        
        this.sessionRowId = session.getUniqueIDValue();
        this.sessionKey = session.getString("SESSIONKEY");
        this.loginId = session.getString("LOGINID");
        // A null EXPIRES leaves timeout at 0, so such a session is invalid at once; a null
        // LASTACTIVE leaves lastActive at 0.
        if (!session.isNull("EXPIRES")) {
            this.timeout = session.getDate("EXPIRES").getTime();
        }
        if (!session.isNull("LASTACTIVE")) {
            this.lastActive = session.getDate("LASTACTIVE").getTime();
        }
        // Device fields are read through the DEVICE relationship of the session MBO.
        this.deviceName = session.getString("DEVICE.NAME");
        this.deviceOS = session.getString("DEVICE.OS");
        this.deviceSerialNumber = session.getString("DEVICE.SERIALNUM");
        this.compressionSupported = session.getBoolean("SUPPORTSCOMPRESSION");
        this.profiles = session.getString("PROFILES");
        this.langCode = session.getString("LANGCODE");
        this.supportsSqlite = session.getBoolean("SUPPORTSSQLITE");
        this.userId = session.getString("USERID");
        this.isAnonymous = session.getBoolean("ISANONYMOUS");
        this.platform = session.getString("PLATFORM");
    }

    @Override
    public boolean equals(Object obj) {
        // A String is compared directly with the session key, so equals("abc") is true when the
        // key is "abc". Any other object matches only if it is a SessionInfo with an equal key.
        if (obj instanceof String) {
            return this.sessionKey.equals( obj);
        } else {
            return (obj instanceof SessionInfo) && 
                    this.sessionKey.equals( ((SessionInfo)obj).getSessionKey());
        }
    }

    /* (non-Javadoc)
     * @see com.vallezo.maximo.notify.security.NotifySession#getLoginid()
     */
    @Override
    @Deprecated
    public String getLoginid() {
        return loginId;
    }

    /* (non-Javadoc)
     * @see com.vallezo.maximo.notify.security.NotifySession#getLoginId()
     */
    @Override
    public String getLoginId() {
        return loginId;
    }

    /* (non-Javadoc)
     * @see com.vallezo.maximo.notify.security.NotifySession#getUserName()
     */
    @Override
    public String getUserName() {
        // Returns the user ID; there is no separate user-name field.
        return getUserId();
    }

    /* (non-Javadoc)
     * @see com.vallezo.maximo.notify.security.NotifySession#getSessionKey()
     */
    @Override
    public String getSessionKey() {
        return sessionKey;
    }

    /* (non-Javadoc)
     * @see com.vallezo.maximo.notify.security.NotifySession#getTimeout()
     */
    @Override
    public long getTimeout() {
        return timeout;
    }

    /**
     * Package-private so that SessionCache can copy the persisted expiry onto a cached instance.
     */
    void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    /* (non-Javadoc)
     * @see com.vallezo.maximo.notify.security.NotifySession#isValid()
     */
    @Override
    public boolean isValid() {
        try {
            // The comparison is strict: a timeout equal to the current time already counts as
            // expired.
            return timeout > MXServer.getMXServer().getDate().getTime();
        } catch (RemoteException e) {
            return timeout > System.currentTimeMillis();
        }
    }

    /* (non-Javadoc)
     * @see com.vallezo.maximo.notify.security.NotifySession#getLastActive()
     */
    @Override
    public long getLastActive() {
        return lastActive;
    }

    /* (non-Javadoc)
     * @see com.vallezo.maximo.notify.security.NotifySession#setLastActive(long)
     */
    @Override
    public void setLastActive(long lastActive) {
        this.lastActive = lastActive;
    }

    /* (non-Javadoc)
     * @see com.vallezo.maximo.notify.security.NotifySession#updateLastActive()
     */
    @Override
    public void updateLastActive() throws RemoteException {
        setLastActive(MXServer.getMXServer().getDate().getTime());
    }

    /* (non-Javadoc)
     * @see com.vallezo.maximo.notify.security.NotifySession#supportsCompressions()
     */
    @Override
    public boolean supportsCompressions() {
        return compressionSupported;
    }

    /* (non-Javadoc)
     * @see com.vallezo.maximo.notify.security.NotifySession#getLock()
     */
    @Override
    public Object getLock() {
        return lock;
    }

    /* (non-Javadoc)
     * @see com.vallezo.maximo.notify.security.NotifySession#setLock(java.lang.Object)
     */
    @Override
    public void setLock(Object lock) {
        this.lock = lock;
    }

    /* (non-Javadoc)
     * @see com.vallezo.maximo.notify.security.NotifySession#close()
     */
    @Override
    public void close() {
        // Zeroing the timeout makes isValid return false from this point on.
        timeout = 0;
        if (lock != null) {
            try {
                // notify requires the calling thread to hold the lock object's monitor. If it does
                // not, the IllegalMonitorStateException is swallowed so that close still
                // completes.
                lock.notify();
            } catch (IllegalMonitorStateException e) {
                // ignore
            }
        }
    }

    /* (non-Javadoc)
     * @see com.vallezo.maximo.notify.security.NotifySession#getDeviceName()
     */
    @Override
    public String getDeviceName() {
        return deviceName;
    }

    /* (non-Javadoc)
     * @see com.vallezo.maximo.notify.security.NotifySession#getDeviceSerialNumber()
     */
    @Override
    public String getDeviceSerialNumber() {
        return deviceSerialNumber;
    }

    /* (non-Javadoc)
     * @see com.vallezo.maximo.notify.security.NotifySession#getDeviceOS()
     */
    @Override
    public String getDeviceOS() {
        return deviceOS;
    }

    /* (non-Javadoc)
     * @see com.vallezo.maximo.notify.security.NotifySession#getProfiles()
     */
    @Override
    public String getProfiles() {
        return profiles;
    }

    /* (non-Javadoc)
     * @see com.vallezo.maximo.notify.security.NotifySession#getProfilesAsArray()
     */
    @Override
    public String[] getProfilesAsArray() {
        // Each call splits the profiles string again, so the returned array is new and changing it
        // does not affect the session.
        return StringUtils.splitListByDelimiter(profiles, "\\|").toArray(new String[0]);
    }

    /* (non-Javadoc)
     * @see com.vallezo.maximo.notify.security.NotifySession#getProfilesAsList()
     */
    @Override
    public List<String> getProfilesAsList() {
        return StringUtils.splitListByDelimiter(profiles, "\\|"); 
    }

    /* (non-Javadoc)
     * @see com.vallezo.maximo.notify.security.NotifySession#isValidForProfile(java.lang.String)
     */
    @Override
    public boolean isValidForProfile(String profile) {
        // A null, empty or whitespace-only profile name never matches.
        if (profile != null && profile.trim().length() != 0) {
            // An exact match on the whole string covers a session with a single profile without
            // splitting. Otherwise each split part is compared exactly, so case matters.
            if (profile.equals( profiles)) {
                return true;
            } else {
                for (String sessionProfile : getProfilesAsArray()) {
                    if (profile.equals( sessionProfile)) {
                        return true;
                    }
                }
                return false;
            }
        } else {
            return false;
        }
    }

    /* (non-Javadoc)
     * @see com.vallezo.maximo.notify.security.NotifySession#getDevice(psdi.mbo.MboSetRemote)
     */
    @Override
    public MboRemote getDevice(MboSetRemote deviceSet) throws MXException,RemoteException {
        // Replaces the where clause on the caller's set with a match on this session's serial
        // number, and reset makes the set query again with it. The method returns the first
        // matching device, or null if there is none.
        SqlFormat sqlf = new SqlFormat("serialnum = :1");
        sqlf.setObject(1, "ISDEVICE", "SERIALNUM", getDeviceSerialNumber());
        deviceSet.setWhere(sqlf.format());
        deviceSet.reset();
        if (!deviceSet.isEmpty()) {
            return deviceSet.getMbo(0);
        } else {
            return null;
        }
    }

    /* (non-Javadoc)
     * @see com.vallezo.maximo.notify.security.NotifySession#getLangCode()
     */
    @Override
    public String getLangCode() {
        return this.langCode;
    }

    /**
     * loginId is the only identity field that can change after construction; because it is
     * volatile, other threads see the new value.
     */
    public void updateLoginId(String newLoginId) {
        this.loginId = newLoginId;
    }

    /* (non-Javadoc)
     * @see com.vallezo.maximo.notify.security.NotifySession#supportsSqlite()
     */
    @Override
    public boolean supportsSqlite() {
        return supportsSqlite;
    }

    /* (non-Javadoc)
     * @see com.vallezo.maximo.notify.security.NotifySession#getUserId()
     */
    @Override
    public String getUserId() {
        return userId;
    }

    /* (non-Javadoc)
     * @see com.vallezo.maximo.notify.security.NotifySession#isAnonymous()
     */
    @Override
    public boolean isAnonymous() {
        return isAnonymous;
    }

    /* (non-Javadoc)
     * @see com.vallezo.maximo.notify.security.NotifySession#getPlatform()
     */
    @Override
    public String getPlatform() {
        return platform;
    }

    /* (non-Javadoc)
     * @see com.vallezo.maximo.notify.security.NotifySession#getSessionRowId()
     */
    @Override
    public long getSessionRowId() {
        return sessionRowId;
    }

    /**
     * Replaces the -1 set by the new-session constructor with a persisted row's ID.
     */
    public void setSessionRowId(long sessionRowId) {
        this.sessionRowId = sessionRowId;
    }
}
