/*
 * Accepts every user without asking Maximo: authenticate ignores the user and password, logs a
 * debug note that checking was skipped, and returns true.
 */
package com.vallezo.maximo.notify.security;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import psdi.security.UserInfo;
import psdi.util.logging.MXLogger;

public class NoCheckAuthenticator implements Authenticator2 {
    @Override
    public boolean authenticate(@NotNull UserInfo userInfo, @Nullable String password, @NotNull MXLogger logger) 
            throws Exception {
        logger.debug("User Authentication is being skipped by the " + NoCheckAuthenticator.class.getName());
        return true;
    }
}
