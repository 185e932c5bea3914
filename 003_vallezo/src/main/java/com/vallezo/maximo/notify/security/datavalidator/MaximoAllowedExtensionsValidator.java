package com.vallezo.maximo.notify.security.datavalidator;

import com.vallezo.maximo.notify.security.SessionInfo;
import com.vallezo.maximo.notify.util.NotifyConstants;

import java.rmi.RemoteException;
import java.util.HashSet;

import psdi.server.MXServer;

//TODO handle "doctypes" field for file extensions
//TODO even for those doctypes which don't have associated file extensions?

/**
 * Implementation of the {@link FileExtensionValidator} that only allows those extensions allowed by default by doclinks within
 * Maximo.  This validator uses the "mxe.doclink.doctypes.allowedFileExtensions" property value to obtain the list of allowable extensions.
 */
public class MaximoAllowedExtensionsValidator extends FileExtensionValidator {

    public static final String MAXIMO_ALLOWED_EXTENSIONS_PROPERTY = "mxe.doclink.doctypes.allowedFileExtensions";

    /**
     * The session is ignored, so anonymous and signed-in users share the one list from the Maximo
     * property.
     */
    @Override
    protected HashSet<String> getAllowableExtensions(SessionInfo session) {
        try {
            String allowedFileExtensionsPropertyValue = MXServer.getMXServer().getProperty(MAXIMO_ALLOWED_EXTENSIONS_PROPERTY);
            // An unset property gives null, which the base class treats as no extension
            // restriction.
            if (allowedFileExtensionsPropertyValue == null) {
                return null;
            }
            else {
                HashSet<String> allowableFileExtensions = new HashSet<>();
                // Entries are not trimmed or lowercased, and empty entries are dropped: "pdf,,txt"
                // gives {pdf, txt}.
                String[] extensions = allowedFileExtensionsPropertyValue.split(",");
                for (String extension : extensions) {
                    if (extension.length() > 0) {
                        allowableFileExtensions.add(extension);
                    }
                }
                return allowableFileExtensions;
            }
        }
        catch (RemoteException e) {
            if (NotifyConstants.INFORMER_LOGGER.isErrorEnabled()) {
                NotifyConstants.INFORMER_LOGGER.error("Error retrieving system property: " + MAXIMO_ALLOWED_EXTENSIONS_PROPERTY, e);
            }
            // A failed property read gives null, the same as an unset property.
            return null;
        }
    }

}
