/*
 * Contract for a check run before an attached document is returned; refusing means throwing
 * MXApplicationException.
 */
package com.vallezo.maximo.notify.security.datavalidator;

import com.vallezo.maximo.notify.security.SessionInfo;

import psdi.util.MXApplicationException;

public interface GetAttachedDocumentValidator {
    void validateGetAttachedDocument(SessionInfo session, long docInfoId) throws MXApplicationException;
}
