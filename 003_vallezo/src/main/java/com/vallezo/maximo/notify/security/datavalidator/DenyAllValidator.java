package com.vallezo.maximo.notify.security.datavalidator;

import com.vallezo.maximo.notify.security.SessionInfo;

import psdi.util.MXApplicationException;

/**
 * Implementation of the get attached document and send file validators
 * that denies access to all files.
 */
public class DenyAllValidator implements GetAttachedDocumentValidator, SendFileValidator {

    /**
     * Every request is rejected whatever the session or document id, so no attached document can
     * be read through this validator.
     */
    @Override
    public void validateGetAttachedDocument(SessionInfo session, long docInfoId) throws MXApplicationException {
        throw new MXApplicationException("doclink", "notAuthorized");
    }

    @Override
    public void validateFileToReceive(SessionInfo session, String docType, String fileName) throws MXApplicationException {
        throw new MXApplicationException("doclink", "notAuthorized");
    }

    /**
     * Returning false means the send flow never asks for a temporary path or calls
     * validateReceivedFile. validateFileToReceive has already rejected the upload anyway.
     */
    @Override
    public boolean performsReceivedFileValidation() {
        return false;
    }

    @Override
    public String getTemporaryFilePathForReceivedFileValidation(SessionInfo session, String docType, String fileName) {
        return null;
    }

    @Override
    public void validateReceivedFile(SessionInfo session, String docType, String fileName, String receivedFilePath) throws MXApplicationException {
        //do nothing since validateFileToReceive always throws a deny all exception
    }
}
