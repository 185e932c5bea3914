package com.vallezo.maximo.notify.util;

import com.vallezo.maximo.notify.util.attachment.IAttachmentService;
import com.vallezo.maximo.notify.xml.AttachedDocumentFragment;

import java.io.IOException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * Default provider for fetching attached documents for SOAP service.
 */
public class DefaultAttachedDocumentProvider implements AttachedDocumentProvider {

    public DefaultAttachedDocumentProvider() {
    }

    /**
     * Returns an AttachedDocumentFragment for the given parameters. This is meant to be called when the SOAP
     * service receives an incoming request for an attached document fragment.
     *
     * @param docInfoId The id of the document to get.
     * @param offset    Offset in bytes where the fragment should start in the file.
     * @param length    Length of the fragment to return.
     * @return an AttachedDocumentFragment object for the given parameters.
     */
    @Override
    public AttachedDocumentFragment getAttachedDocumentFragment(
            long docInfoId,
            long offset,
            int length) throws NotifyFault {
        MboSetRemote docinfoSet = null;
        try {
            // The lookup runs as the system user, not as the requester.
            docinfoSet = MXServer.getMXServer().getMboSet("DOCINFO", MXServer.getMXServer().getSystemUserInfo());

            MboRemote docinfo = docinfoSet.getMboForUniqueId(docInfoId);
            if (docinfo == null) {
                // An unknown id yields a fault whose message and error code are both
                // DOCINFO_NOT_FOUND.
                NotifyFault nf = new NotifyFault(
                        ERROR_CODE.DOCINFO_NOT_FOUND.toString());
                nf.setErrorCode(ERROR_CODE.DOCINFO_NOT_FOUND.toString());
                throw nf;
            }

            // Only getting FILE attachments is supported
            String urlType = MXServer.getMXServer().getMaximoDD().getTranslator().toExternalDefaultValue("URLTYPE", "FILE", docinfo);
            if (!docinfo.getString("URLTYPE").equals(urlType)) {
                throw new NotifyFault(String.format("The provided DOCINFO's URLTYPE is not `%s`.", urlType));
            }

            IAttachmentService attachmentService = IAttachmentService.getInstance();
            return attachmentService.getAttachedDocument(docinfo, offset, length);
        } catch (IOException io) {
            NotifyConstants.INFORMER_LOGGER.error("An error occurred getting file for docinfoid " + docInfoId, io);
            throw new NotifyFault(io);
        } catch (MXException mx) {
            throw new NotifyFault(mx);
        } finally {
            // Runs on every path, after the returned fragment has been built.
            NotifyUtil.closeAndCleanup(docinfoSet);
        }
    }
}
