/*
 * Stand-in for the host's psdi.webclient.system.controller.UploadFile: a file received from the UI, its name
 * and its bytes. No renderer, no JSP. Not rebuilt: the host's storing of uploads
 * into attachment folders.
 */
package psdi.webclient.system.controller;

import java.io.ByteArrayOutputStream;
import java.rmi.RemoteException;

import psdi.util.MXException;

public class UploadFile {
    private final String fileName;
    private final ByteArrayOutputStream content;

    /** name: the file's name; fullName and contentType as sent by the browser; os: its bytes. */
    public UploadFile(String name, String fullName, String contentType, ByteArrayOutputStream os) {
        this.fileName = name;
        this.content = os;
    }

    public String getFileName() {
        return fileName;
    }

    public ByteArrayOutputStream getFileOutputStream() throws MXException, RemoteException {
        return content;
    }
}
