/*
 * Chooses, builds and runs the validator that decides whether a session may fetch an attached
 * document by its DOCINFOID. validateGetAttachedDocument asks getGetAttachedDocumentValidator for
 * a validator. That method reads a class name from server properties, the public one first for
 * anonymous sessions and then the general one, and creates a fresh instance by reflection on every
 * call, so no state is kept between requests. With neither property set, no check runs and the
 * request passes. A refusal is signalled only by the validator throwing MXApplicationException.
 */
package com.vallezo.maximo.notify.security.datavalidator;

import com.vallezo.maximo.notify.security.SessionInfo;
import com.vallezo.maximo.notify.util.NotifyConstants;

import java.rmi.RemoteException;

import psdi.server.MXServer;
import psdi.util.MXApplicationException;

public class GetAttachedDocumentValidationManager {

    /**
     * Consulted only for anonymous sessions, before the general property; a blank value counts as
     * unset.
     */
    public static final String PUBLIC_VALIDATOR_CLASSNAME_PROPERTY = "informer.public.getattacheddocument.validator";
    /**
     * Applies when the public property is unset or blank, and is the only property read for
     * non-anonymous sessions.
     */
    public static final String VALIDATOR_CLASSNAME_PROPERTY = "informer.getattacheddocument.validator";

    /**
     * Returns normally when the request is allowed or no validator is configured. Any exception
     * from the validator passes straight to the caller, so the completion debug line is logged
     * only for allowed requests.
     */
    public static void validateGetAttachedDocument(SessionInfo session, long docInfoId) throws MXApplicationException {
        GetAttachedDocumentValidator validator = getGetAttachedDocumentValidator(session);
        if (validator != null) {
            if (NotifyConstants.INFORMER_LOGGER.isDebugEnabled()) {
                NotifyConstants.INFORMER_LOGGER.debug("Validating getAttachedDocument request for DOCINFOID " + docInfoId + " with validator " + validator.getClass().getName() + " for session " + session.getSessionKey());
            }

            validator.validateGetAttachedDocument(session, docInfoId);

            if (NotifyConstants.INFORMER_LOGGER.isDebugEnabled()) {
                NotifyConstants.INFORMER_LOGGER.debug("Completed validation of getAttachedDocument request for DOCINFOID " + docInfoId + " with validator " + validator.getClass().getName() + " for session " + session.getSessionKey());
            }
        }
    }

    /**
     * Returns null only when both properties are missing or blank. A class that cannot be loaded
     * or instantiated, or that does not implement the interface, makes this throw
     * invalidGetAttachedDocumentValidator rather than skip validation.
     */
    public static GetAttachedDocumentValidator getGetAttachedDocumentValidator(SessionInfo session) throws MXApplicationException {
        try {
            String getAttachedDocumentValidatorClassname;
            if (session.isAnonymous()) {
                getAttachedDocumentValidatorClassname = MXServer.getMXServer().getProperty(PUBLIC_VALIDATOR_CLASSNAME_PROPERTY);
            }
            else {
                getAttachedDocumentValidatorClassname = null;
            }

            //if there was no anonymous specific validator, check for the general validator
            if ((getAttachedDocumentValidatorClassname == null) || (getAttachedDocumentValidatorClassname.trim().length() == 0)) {
                getAttachedDocumentValidatorClassname = MXServer.getMXServer().getProperty(VALIDATOR_CLASSNAME_PROPERTY);
            }

            //if there was no validator property, return null so no validator is applied
            if ((getAttachedDocumentValidatorClassname == null) || (getAttachedDocumentValidatorClassname.trim().length() <= 0)) {
                return null;
            }

            try {
                // Trimming lets a value with stray surrounding spaces still resolve to the class.
                Class validatorClass = Class.forName(getAttachedDocumentValidatorClassname.trim());
                if (!GetAttachedDocumentValidator.class.isAssignableFrom(validatorClass)) {
                    if (NotifyConstants.INFORMER_LOGGER.isErrorEnabled()) {
                        NotifyConstants.INFORMER_LOGGER.error("Get Attached Document validator class: " + getAttachedDocumentValidatorClassname + " is of incorrect type.  It must implement " + GetAttachedDocumentValidator.class.getName());
                    }
                    // Thrown inside the inner try but not of any caught type, so it leaves the
                    // method directly.
                    throw new MXApplicationException("informer", "invalidGetAttachedDocumentValidator");
                }
                return (GetAttachedDocumentValidator) validatorClass.newInstance();
            }
            catch (ClassNotFoundException e) {
                if (NotifyConstants.INFORMER_LOGGER.isErrorEnabled()) {
                    NotifyConstants.INFORMER_LOGGER.error("Error instantiating get attached document validator class: " + getAttachedDocumentValidatorClassname, e);
                }
            }
            catch (InstantiationException e) {
                if (NotifyConstants.INFORMER_LOGGER.isErrorEnabled()) {
                    NotifyConstants.INFORMER_LOGGER.error("Error instantiating get attached document validator class: " + getAttachedDocumentValidatorClassname, e);
                }
            }
            catch (IllegalAccessException e) {
                if (NotifyConstants.INFORMER_LOGGER.isErrorEnabled()) {
                    NotifyConstants.INFORMER_LOGGER.error("Error instantiating get attached document validator class: " + getAttachedDocumentValidatorClassname, e);
                }
            }
            // Reached only after one of the three reflection catches has logged its cause; that
            // cause is not attached here.
            throw new MXApplicationException("informer", "invalidGetAttachedDocumentValidator");
        }
        catch (RemoteException e) {
            if (NotifyConstants.INFORMER_LOGGER.isErrorEnabled()) {
                NotifyConstants.INFORMER_LOGGER.error("Error obtaining get attached document validator class", e);
            }
            // A failure reading server properties is attached as the cause, unlike the reflection
            // failures above.
            throw new MXApplicationException("informer", "invalidGetAttachedDocumentValidator", e);
        }
    }
}
