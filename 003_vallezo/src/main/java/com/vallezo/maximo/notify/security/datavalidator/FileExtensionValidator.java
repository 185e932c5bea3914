package com.vallezo.maximo.notify.security.datavalidator;

import com.vallezo.maximo.notify.security.SessionInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import org.apache.commons.io.FilenameUtils;

import psdi.util.MXApplicationException;

/**
 * Base implementation of a send file validator that checks the file extension to determine if the file is allowed to be received.
 * Subclasses must provide a list of allowable file extensions.
 */
public abstract class FileExtensionValidator implements SendFileValidator {

    //override to obtain the set of allowable file extensions for the given session.  The file extensions should not have a '.' in front of them
    protected abstract HashSet<String> getAllowableExtensions(SessionInfo session);

    @Override
    public boolean performsReceivedFileValidation() {
        return false;
    }

    @Override
    public void validateFileToReceive(SessionInfo session, String docType, String fileName) throws MXApplicationException {
        HashSet<String> allowableExtensions = getAllowableExtensions(session);
        // A null set from the subclass means no restriction, so every extension passes. An empty
        // set rejects every file.
        if (allowableExtensions != null) {
            String fileExtension = FilenameUtils.getExtension(fileName); //this returns an empty string if there is no extension

            // The match is exact and case-sensitive. "photo.JPG" gives "JPG", which does not match
            // "jpg". A name without an extension passes only if the set holds an empty entry.
            if (!allowableExtensions.contains(fileExtension)) {
                //TODO create new message?  Use attachment name?
                ArrayList<String> sortedExtensions = new ArrayList<>();
                sortedExtensions.addAll(allowableExtensions);
                // Sorting makes the message stable: {png, jpg} is listed as "jpg,png". The first
                // message parameter is the rejected extension.
                Collections.sort(sortedExtensions);
                StringBuilder sb = new StringBuilder();
                for (String extension : sortedExtensions) {
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    sb.append(extension);
                }

                String[] params = {fileExtension, sb.toString()};
                throw new MXApplicationException("doclink", "errordoclinkinvalidextension", params);
            }
        }
    }

    @Override
    public String getTemporaryFilePathForReceivedFileValidation(SessionInfo session, String docType, String fileName) {
        return null;
    }

    @Override
    public void validateReceivedFile(SessionInfo session, String docType, String fileName, String receivedFilePath) throws MXApplicationException {
        //do nothing; we don't perform this level of validation
    }
}
