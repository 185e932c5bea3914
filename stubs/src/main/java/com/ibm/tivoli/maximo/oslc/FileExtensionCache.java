/*
 * Stand-in for the host's file extension cache: the content type of a file from its extension, by the JDK's
 * table of file name types. Not rebuilt: the host's editable table of allowed extensions and their types.
 */
package com.ibm.tivoli.maximo.oslc;

import java.net.URLConnection;

public class FileExtensionCache {
    private static final FileExtensionCache INSTANCE = new FileExtensionCache();

    public static FileExtensionCache getInstance() {
        return INSTANCE;
    }

    /** The content type for the file name; application/octet-stream when the extension is unknown. */
    public String forFileName(String name) {
        String type = name == null ? null : URLConnection.getFileNameMap().getContentTypeFor(name);
        return type != null ? type : "application/octet-stream";
    }
}
