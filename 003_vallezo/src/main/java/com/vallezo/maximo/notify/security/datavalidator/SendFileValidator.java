package com.vallezo.maximo.notify.security.datavalidator;

import com.vallezo.maximo.notify.security.SessionInfo;

import psdi.util.MXApplicationException;

/**
 * This interface must be implemented by classes to perform validation of file upload requests into Informer.
 * A new instance of the validation class is created each time the validator is looked up.
 */
public interface SendFileValidator {

    /**
     * This method is called <b>before</b> the file preparation for sending is started.  This method should check the file
     * name information and either throw an MXApplicationException if the operation is not allowed or exit without throwing
     * an exception.
     * @param session the session information that requested the file to be sent
     * @param docType The doc type
     * @param fileName The file name to transfer on the local system (does not include any directory information on the client system)
     * @throws MXApplicationException thrown if the file to send is not allowed
     */
    void validateFileToReceive(SessionInfo session, String docType, String fileName) throws MXApplicationException;

    /**
     * Determine if the {@link #validateReceivedFile(SessionInfo, String, String, String)} method should be called after a file
     * has been transferred.  If this method returns <code>false</code>, the
     * {@link #getTemporaryFilePathForReceivedFileValidation(SessionInfo, String, String)} and
     * {@link #validateReceivedFile(SessionInfo, String, String, String)} will not be called and the file is written
     * directly to its destination.
     * @return <code>true</code> to indicate the {@link #validateReceivedFile(SessionInfo, String, String, String)} method should be
     * called to check the received file information; false to skip this check.
     */
    boolean performsReceivedFileValidation();

    /**
     * This method is called when the Informer send file logic needs a temporary file path to which it will transfer an incoming file.
     * This path is used when the incoming file should be validated against the file contents at this path, after which (if passing)
     * the file will be moved to its destination file path.
     * @param session the current session information which should determine if the doc link file should be received
     * @param docType The doc type
     * @param fileName The doc link file name to check
     * @return the temporary file path to which the received file should be written
     */
    String getTemporaryFilePathForReceivedFileValidation(SessionInfo session, String docType, String fileName);

    /**
     * This method is called <b>after</b> a file transfer has been completed if the {@link #performsReceivedFileValidation()} method
     * returns <code>true</code>.  It is called <b>before</b> the file at the temporary file location is moved to its destination
     * file path.  This method should throw an MXApplicationException if the file is not allowed within the system.  It can perform operations
     * to access information of the file at the indicated path (such as checking content/mime information) to determine if it is allowed within
     * the system.
     * @param session The current session information
     * @param docType The doc type
     * @param fileName The doc link file name to receive
     * @param receivedFilePath the path of the temporary location of the file.  This matches the path returned by the
     * {@link #getTemporaryFilePathForReceivedFileValidation(SessionInfo, String, String)} method.
     * @throws MXApplicationException throw this exception to prevent the transferred file contents from being moved to the destination file path.
     */
    void validateReceivedFile(SessionInfo session, String docType, String fileName, String receivedFilePath) throws MXApplicationException;
}
