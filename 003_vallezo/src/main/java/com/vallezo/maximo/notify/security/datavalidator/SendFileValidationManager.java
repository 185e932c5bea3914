/*
 * Chooses and runs the configured SendFileValidator for file uploads, in two stages.
 * validateFileToReceive checks the file name before the transfer. validateAndFinalizeReceivedFile
 * later either writes the transferred fragment straight to its destination or, if the validator
 * asks for content checks, writes it to a temporary path, validates it there and then moves it.
 * Both stages look the validator up afresh through getSendFileValidator, which reads a class name
 * from server properties (the public one first for anonymous sessions) and instantiates it by
 * reflection. No validator state therefore carries from the first stage to the second.
 */
package com.vallezo.maximo.notify.security.datavalidator;

import com.vallezo.maximo.notify.FileFragmentRemote;
import com.vallezo.maximo.notify.security.SessionInfo;
import com.vallezo.maximo.notify.util.NotifyConstants;

import java.io.IOException;
import java.rmi.RemoteException;

import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class SendFileValidationManager {

    /**
     * Read only for anonymous sessions; a blank value falls back to the general property.
     */
    public static final String PUBLIC_VALIDATOR_CLASSNAME_PROPERTY = "informer.public.sendfile.validator";
    public static final String VALIDATOR_CLASSNAME_PROPERTY = "informer.sendfile.validator";

    /**
     * With no validator configured this returns without any check. A refusal surfaces as the
     * validator's MXApplicationException, which also skips the completion log.
     */
    public static void validateFileToReceive(SessionInfo session, String docType, String fileName) throws MXApplicationException {
        SendFileValidator sendFileValidator = getSendFileValidator(session);
        if (sendFileValidator != null) {
            if (NotifyConstants.INFORMER_LOGGER.isDebugEnabled()) {
                NotifyConstants.INFORMER_LOGGER.debug("Validating file to receive " + fileName + " with validator " + sendFileValidator.getClass().getName() + " for session " + session.getSessionKey());
            }

            sendFileValidator.validateFileToReceive(session, docType, fileName);

            if (NotifyConstants.INFORMER_LOGGER.isDebugEnabled()) {
                NotifyConstants.INFORMER_LOGGER.debug("Completed validation of file to receive " + fileName + " with validator " + sendFileValidator.getClass().getName() + " for session " + session.getSessionKey());
            }
        }
    }

    /**
     * Returns the long produced by the fragment's write or move call. If validateReceivedFile
     * throws, the move at the end is never reached and the exception goes to the caller.
     */
    public static long validateAndFinalizeReceivedFile(SessionInfo session, String docType, String fileName, FileFragmentRemote fileFragment) throws MXException, IOException {
        SendFileValidator sendFileValidator = getSendFileValidator(session);
        // Both a missing validator and one answering false take the direct write;
        // FileExtensionValidator subclasses and DenyAllValidator return false here.
        if ((sendFileValidator != null) && sendFileValidator.performsReceivedFileValidation()) {
            if (NotifyConstants.INFORMER_LOGGER.isDebugEnabled()) {
                NotifyConstants.INFORMER_LOGGER.debug("Validating received file " + fileName + " with validator " + sendFileValidator.getClass().getName() + " for session " + session.getSessionKey());
            }

            // The path comes from the validator and is passed unchanged to both writeFile and
            // validateReceivedFile, so the validator inspects exactly the file that was written.
            String temporaryFilePath = sendFileValidator.getTemporaryFilePathForReceivedFileValidation(session, docType, fileName);

            if (NotifyConstants.INFORMER_LOGGER.isDebugEnabled()) {
                NotifyConstants.INFORMER_LOGGER.debug("Writing received file to " + temporaryFilePath);
            }

            fileFragment.writeFile(temporaryFilePath);

            if (NotifyConstants.INFORMER_LOGGER.isDebugEnabled()) {
                NotifyConstants.INFORMER_LOGGER.debug("Validating received file at " + temporaryFilePath + " with validator " + sendFileValidator.getClass().getName());
            }

            sendFileValidator.validateReceivedFile(session, docType, fileName, temporaryFilePath);

            if (NotifyConstants.INFORMER_LOGGER.isDebugEnabled()) {
                NotifyConstants.INFORMER_LOGGER.debug("Completed validation of received file " + fileName + " with validator " + sendFileValidator.getClass().getName() + " for session " + session.getSessionKey());
            }

            // Runs only after validateReceivedFile returned without throwing.
            return fileFragment.moveFileToDestinationFilePath(temporaryFilePath);
        }
        else {
            return fileFragment.writeFile();
        }
    }

    /**
     * Same lookup rules as for attached documents but with the sendfile properties. Returns null
     * only when both are missing or blank, and a bad class name or type throws
     * invalidSendFileValidator instead of skipping validation.
     */
    public static SendFileValidator getSendFileValidator(SessionInfo session) throws MXApplicationException {
        try {
            String sendFileValidatorClassname;
            if (session.isAnonymous()) {
                sendFileValidatorClassname = MXServer.getMXServer().getProperty(PUBLIC_VALIDATOR_CLASSNAME_PROPERTY);
            }
            else {
                sendFileValidatorClassname = null;
            }

            //if there was no anonymous specific validator, check for the general validator
            if ((sendFileValidatorClassname == null) || (sendFileValidatorClassname.trim().length() == 0)) {
                sendFileValidatorClassname = MXServer.getMXServer().getProperty(VALIDATOR_CLASSNAME_PROPERTY);
            }

            //if there was no validator property, return null so default logic is used
            if ((sendFileValidatorClassname == null) || (sendFileValidatorClassname.trim().length() <= 0)) {
                return null;
            }

            try {
                // Surrounding spaces in the property value are dropped before loading.
                Class validatorClass = Class.forName(sendFileValidatorClassname.trim());
                if (!SendFileValidator.class.isAssignableFrom(validatorClass)) {
                    if (NotifyConstants.INFORMER_LOGGER.isErrorEnabled()) {
                        NotifyConstants.INFORMER_LOGGER.error("Send file validator class: " + sendFileValidatorClassname + " is of incorrect type.  It must implement " + SendFileValidator.class.getName());
                    }
                    // Not one of the caught reflection exceptions, so it propagates directly.
                    throw new MXApplicationException("informer", "invalidSendFileValidator");
                }
                return (SendFileValidator) validatorClass.newInstance();
            }
            catch (ClassNotFoundException e) {
                if (NotifyConstants.INFORMER_LOGGER.isErrorEnabled()) {
                    NotifyConstants.INFORMER_LOGGER.error("Error instantiating send file validator class: " + sendFileValidatorClassname, e);
                }
            }
            catch (InstantiationException e) {
                if (NotifyConstants.INFORMER_LOGGER.isErrorEnabled()) {
                    NotifyConstants.INFORMER_LOGGER.error("Error instantiating send file validator class: " + sendFileValidatorClassname, e);
                }
            }
            catch (IllegalAccessException e) {
                if (NotifyConstants.INFORMER_LOGGER.isErrorEnabled()) {
                    NotifyConstants.INFORMER_LOGGER.error("Error instantiating send file validator class: " + sendFileValidatorClassname, e);
                }
            }
            // Reached after a logged ClassNotFound, Instantiation or IllegalAccess exception; the
            // cause is not attached.
            throw new MXApplicationException("informer", "invalidSendFileValidator");
        }
        catch (RemoteException e) {
            if (NotifyConstants.INFORMER_LOGGER.isErrorEnabled()) {
                NotifyConstants.INFORMER_LOGGER.error("Error obtaining send file validator class", e);
            }
            // The RemoteException from reading server properties is attached as the cause.
            throw new MXApplicationException("informer", "invalidSendFileValidator", e);
        }
    }

}
