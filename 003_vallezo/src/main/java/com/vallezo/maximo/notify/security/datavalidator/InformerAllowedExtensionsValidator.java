package com.vallezo.maximo.notify.security.datavalidator;

import com.vallezo.maximo.notify.security.SessionInfo;
import com.vallezo.maximo.notify.util.NotifyConstants;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.HashSet;

import psdi.server.MXServer;

/**
 * Overrides {@link FileExtensionValidator} to use a different system property for obtaining allowable file extensions
 * than the one used by Maximo.  This allows Informer to open up its own set of allowable file extensions (through the
 * property) separately.  This class uses the "informer.sendfile.allowedFileExtensions" property, and for anonymous
 * sessions first checks the "informer.public.sendfile.allowedFileExtensions" property.
 */
public class InformerAllowedExtensionsValidator extends FileExtensionValidator {

    public static final String PUBLIC_ALLOWED_EXTENSIONS_PROPERTY = "informer.public.sendfile.allowedFileExtensions";
    public static final String ALLOWED_EXTENSIONS_PROPERTY = "informer.sendfile.allowedFileExtensions";

    public static final String DEFAULT_ALLOWED_EXTENSIONS = "jpg,png,gif,mp4,mov,m4v,pdf,doc,docx,xls,xlsx,ppt,pptx,xml,txt,csv";

    @Override
    protected HashSet<String> getAllowableExtensions(SessionInfo session) {
        HashSet<String> allowableExtensions = null;
        // Unlike the validator class lookup, a public property set to an empty string does not
        // fall back. It gives an empty set, which rejects every anonymous upload.
        if (session.isAnonymous()) {
            allowableExtensions = getAllowableExtensions(PUBLIC_ALLOWED_EXTENSIONS_PROPERTY); //first check the anonymous user specific property
        }
        if (allowableExtensions == null) {
            allowableExtensions = getAllowableExtensions(ALLOWED_EXTENSIONS_PROPERTY); //fall back to the general property
        }
        if (allowableExtensions == null) {
            allowableExtensions = new HashSet<>(Arrays.asList(DEFAULT_ALLOWED_EXTENSIONS.split(","))); //fall back to the default list
        }
        return allowableExtensions;
    }

    protected HashSet<String> getAllowableExtensions(String allowedFileExtensionsProperty) {
        try {
            String allowedFileExtensionsPropertyValue = MXServer.getMXServer().getProperty(allowedFileExtensionsProperty);
            // An unset property gives null. For an anonymous session this falls back to the
            // general property; for the general property the default extension list applies.
            if (allowedFileExtensionsPropertyValue == null) {
                return null;
            }
            else {
                HashSet<String> allowableFileExtensions = new HashSet<>();
                // Entries are not trimmed or lowercased, so "jpg, png" gives "jpg" and " png".
                // Empty entries are dropped: "pdf,,txt," gives {pdf, txt}.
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
                NotifyConstants.INFORMER_LOGGER.error("Error retrieving system property: " + allowedFileExtensionsProperty, e);
            }
            // A failed property read is treated the same as an unset property.
            return null;
        }
    }
}
