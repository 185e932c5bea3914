/*
 * Stand-in for the host's cloud object storage of attachments. There is no cloud store here: attachments
 * are files in a local folder, the setting mxe.cos.localfolder (default: cos-attachments under the working
 * directory). An attachment's qualified name is a new unique name ending in the file's name. Not rebuilt:
 * the cloud store itself, buckets, credentials, content types kept with the object.
 */
package com.ibm.tivoli.maximo.oslc.provider;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import psdi.server.MXServer;

public class COSAttachmentStorage {
    private final Path folder;

    public COSAttachmentStorage() throws IOException {
        folder = Paths.get(MXServer.getMXServer().getProperty("mxe.cos.localfolder", "cos-attachments"))
                .toAbsolutePath().normalize();
        Files.createDirectories(folder);
    }

    /** A new unique name for the file (the owner argument of the host's form is not used). */
    public String getAttachmentQualifiedName(Object owner, String fileName) throws Exception {
        return UUID.randomUUID() + "-" + Paths.get(fileName).getFileName();
    }

    public void createAttachment(String path, byte[] data, String contentType) throws Exception {
        Files.write(resolve(path), data);
    }

    public byte[] getAttachment(String path) throws Exception {
        return Files.readAllBytes(resolve(path));
    }

    /** The file of the name inside the folder; a name leading out of it is refused. */
    private Path resolve(String path) throws IOException {
        Path p = folder.resolve(path).normalize();
        if (!p.startsWith(folder) || p.equals(folder)) throw new IOException("Not an attachment name: " + path);
        return p;
    }
}
