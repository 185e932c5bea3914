/*
 * Checks a Maximo user's credentials through three gates in a fixed order: an expired password
 * (when the rejectexpiredpw property allows it), a blocked account, and then the user/password
 * check by the security service. The first gate that fails logs its reason at info level and
 * returns false, and only a user who passes all three gets true. An MXAccessException from any of
 * these Maximo services becomes a logged rejection, while any other exception propagates to the
 * caller.
 */
package com.vallezo.maximo.notify.security;

import com.vallezo.maximo.notify.util.InformerProp;
import com.vallezo.maximo.notify.util.PropUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import psdi.app.signature.SignatureService;
import psdi.security.SecurityService;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXAccessException;
import psdi.util.logging.MXLogger;

public class MaximoAuthenticator implements Authenticator2 {
    public static final String PROP_REJECT_EXPIRED_PW = "informer.authenticator.default.rejectexpiredpw";

    @Override
    public boolean authenticate(@NotNull UserInfo userInfo, @Nullable String password, @NotNull MXLogger logger) 
            throws Exception {
        try {
            SignatureService sigServ = (SignatureService)MXServer.getMXServer().lookupLocal("SIGNATURE");
            InformerProp prop = PropUtil.INSTANCE.getProp(PROP_REJECT_EXPIRED_PW);
            // A missing property and asBoolean's default both give true, so expired passwords are
            // rejected unless the property turns this off.
            boolean rejectOnExpiredPass = prop == null ? true : prop.asBoolean(true);
            
            // The expiry lookup runs as the system user, not the caller. When the check is
            // disabled, short-circuit evaluation skips the lookup entirely.
            if (rejectOnExpiredPass && 
                    sigServ.hasPasswordExpired(userInfo.getLoginID(), MXServer.getMXServer().getSystemUserInfo())) {
                if (logger.isInfoEnabled()) {
                    logger.info("Authentication of user " + userInfo.getLoginUserName() + 
                            " (" + userInfo.getDisplayName() + ") is being rejected by " + 
                            getClass().getSimpleName() + " because  the user has an expired password");
                }
                return false;
            } else if (sigServ.isBlocked(userInfo.getUserName(), userInfo)) {
                if (logger.isInfoEnabled()) {
                    logger.info("Authentication of user " + userInfo.getLoginUserName() + 
                            " (" + userInfo.getDisplayName() + ") is being rejected by " + 
                            getClass().getSimpleName() + " because  the user is \"blocked\" in Maximo");
                }
                return false;
            } else {
                // This is reached only after the expiry and blocked checks pass, so a blocked user
                // is refused even with a correct password.
                SecurityService secServ = (SecurityService)MXServer.getMXServer().lookupLocal("SECURITY");
                if (secServ.isUser(userInfo, userInfo.getLoginID(), password)) {
                    return true;
                } else {
                    if (logger.isInfoEnabled()) {
                        logger.info("Authentication of user " + userInfo.getLoginUserName() + 
                                " (" + userInfo.getDisplayName() + ") is being rejected by " + 
                                getClass().getSimpleName() + " because  the user/password combo was rejected " +
                                "by Maximo's security service");
                    }
                    return false;
                }
                
            }
        } catch (MXAccessException e) {
            // Only MXAccessException is turned into a rejection here; other exceptions from the
            // services escape through the throws clause.
            if (logger.isInfoEnabled()) {
                logger.info("Authentication of user " + userInfo.getLoginUserName() + 
                        " (" + userInfo.getDisplayName() + ") is being rejected by " + 
                        getClass().getSimpleName() + " because  of an exception from Maximo's security service", e);
            }
            return false;
        }
    }
}
