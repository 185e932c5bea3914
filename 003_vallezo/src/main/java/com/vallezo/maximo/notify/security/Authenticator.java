/*
 * Contract for checking a user name and password and exposing a message about the last attempt.
 */
package com.vallezo.maximo.notify.security;

import com.vallezo.maximo.notify.util.NotifyFault;

public interface Authenticator {

    boolean authenticate(String userName, String password) throws NotifyFault;
    String getErrorMessage();
}
