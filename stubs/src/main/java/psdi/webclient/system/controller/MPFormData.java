/*
 * Stand-in for the host's psdi.webclient.system.controller.MPFormData: the file field of a multipart form
 * request (servlet 3.1 getParts(); the servlet that takes the request needs a multipart configuration),
 * with its name, content type and bytes. maxfilesize is in megabytes. No renderer, no JSP. Not rebuilt: the host's own
 * multipart parser and its other form fields.
 */
package psdi.webclient.system.controller;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class MPFormData {
    private String fullFileName = "";
    private String contentType;
    private final ByteArrayOutputStream content = new ByteArrayOutputStream();

    public MPFormData(HttpServletRequest req, int max) throws MXException, RemoteException {
        try {
            for (Part part : req.getParts()) {
                if (part.getSubmittedFileName() == null) continue;
                if (max > 0 && part.getSize() > max * 1024L * 1024L) {
                    throw new MXApplicationException("jspmessages", "maxfilesizeexceeded", new Object[]{max});
                }
                fullFileName = part.getSubmittedFileName();
                contentType = part.getContentType();
                try (InputStream in = part.getInputStream()) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) content.write(buf, 0, n);
                }
                break;
            }
        } catch (IOException | ServletException | IllegalStateException e) {
            throw new MXApplicationException("jspmessages", "uploadfailed", new Object[]{e.getMessage()}, e);
        }
    }

    public static boolean isRequestMultipart(HttpServletRequest req) {
        return req != null && req.getContentType() != null
                && req.getContentType().toLowerCase(Locale.ROOT).startsWith("multipart/");
    }

    /** The name as the browser sent it (it may carry a client path); "" when no file was chosen. */
    public String getFullFileName() {
        return fullFileName;
    }

    /** The name without any client path. */
    public String getFileName() {
        return fullFileName.substring(Math.max(fullFileName.lastIndexOf('/'), fullFileName.lastIndexOf('\\')) + 1);
    }

    public String getFileContentType() {
        return contentType;
    }

    public ByteArrayOutputStream getFileOutputStream() {
        return content;
    }
}
