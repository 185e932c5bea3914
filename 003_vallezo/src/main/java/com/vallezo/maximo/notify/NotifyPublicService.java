/*
 * Exposes web-service operations for anonymous clients of notification profiles. A client first
 * calls login, which checks the profile and its anonymous user and saves a session row whose key
 * is returned. Later calls pass that key, which SessionManager resolves and validates. Those calls
 * read profile resources in byte ranges, upload files in appended fragments, fetch
 * attached-document fragments and run named commands, which are protected against duplicates by a
 * GUID history row. Methods that open Mbo sets close them in finally blocks and wrap checked
 * exceptions into NotifyFault. XML replies go through compressMessage, which compresses them when
 * the session allows it and they exceed a size threshold.
 */
package com.vallezo.maximo.notify;

import com.vallezo.maximo.notify.commands.Command;
import com.vallezo.maximo.notify.commands.CommandUtilities;
import com.vallezo.maximo.notify.security.SessionInfo;
import com.vallezo.maximo.notify.security.SessionManager;
import com.vallezo.maximo.notify.security.datavalidator.GetAttachedDocumentValidationManager;
import com.vallezo.maximo.notify.security.datavalidator.SendFileValidationManager;
import com.vallezo.maximo.notify.util.AttachedDocumentProvider;
import com.vallezo.maximo.notify.util.CommandStillExecutingFault;
import com.vallezo.maximo.notify.util.InformerCommandSerializer;
import com.vallezo.maximo.notify.util.InformerObjectSerializer;
import com.vallezo.maximo.notify.util.MaximoVersion;
import com.vallezo.maximo.notify.util.NotifyFault;
import com.vallezo.maximo.notify.util.NotifyUtil;
import com.vallezo.maximo.notify.util.codec.Base64;
import com.vallezo.maximo.notify.xml.AttachedDocumentFragment;
import com.vallezo.maximo.notify.xml.LoginPublic;
import com.vallezo.maximo.notify.xml.LoginPublicResponse;
import com.vallezo.maximo.notify.xml.NotifyXMLUtils;
import com.vallezo.maximo.notify.xml.ProfileResource;
import com.vallezo.maximo.notify.xml.ProfileResourceList;
import com.vallezo.maximo.notify.xml.ServerInfo;
import com.vallezo.maximo.notify.xml.SupportedLanguage;
import com.vallezo.maximo.notify.xml.SupportedLanguages;
import com.vallezo.maximo.util.MXServerFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.rmi.RemoteException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.jws.WebMethod;
import javax.xml.bind.JAXBException;

import org.apache.commons.io.input.ReaderInputStream;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.AdminModeManager;
import psdi.security.UserInfo;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.server.MaxVarServiceRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

import static com.vallezo.maximo.notify.util.NotifyConstants.INFORMER_LOGGER;

public class NotifyPublicService extends AppService {

    /**
     * Default session lifetime in milliseconds (600000 ms is 10 minutes). createSession copies
     * this value and uses it when the informer.session.timeout property cannot be parsed or read.
     */
    private long timeoutDuration = 600000L; // 10 minutes
    /**
     * Admin-mode manager shared by getVersion and getServerInfo. It is looked up from the Maximo
     * cache on first use and stays null while the cache returns nothing, so the lookup is retried
     * on the next call.
     */
    private AdminModeManager ad;

    public NotifyPublicService(MXServer mxServer)
            throws RemoteException {
        super(mxServer);
    }

    @WebMethod(action = "getResource", operationName = "getResource")
    public String getResource(
            String sessionId,
            String profile,
            String resource,
            String langCode,
            int version,
            int offset,
            int length,
            UserInfo userInfo)
            throws NotifyFault
    {
        // The profile is checked before any session lookup, so a blank or whitespace-only profile
        // fails with notificationRequired whatever the session id is.
        if (isNullOrEmpty(profile))
        {
            throw new NotifyFault(new MXApplicationException("informer", "notificationRequired"));
        }

        // The resolved session is needed later by compressMessage to decide whether the reply may
        // be compressed.
        SessionInfo session = SessionManager.getValidNotifyAnonymousSessionForProfile(sessionId, profile, userInfo);

        MboSetRemote resourceSet = null;
        try
        {
            // The set is opened with the system user, so the rows found depend only on the where
            // clause and not on the caller's own user.
            resourceSet = MXServer.getMXServer().getMboSet("ISNOTIFYRESOURCE", MXServer.getMXServer().getSystemUserInfo());
            // A row matches only when the profile number, resource name, version and language all
            // match and the resource is marked anonymous.
            SqlFormat sqlf = new SqlFormat("notifyid = (select notifyid from isnotify where notifynum = :1) and " +
                    "name = :2 and version = :3" +
                    " and langCode = :4" +
                    " and isanonymous = :yes");
            sqlf.setObject(1, "ISNOTIFY", "NOTIFYNUM", profile);
            sqlf.setObject(2, "ISNOTIFYRESOURCE", "NAME", resource);
            sqlf.setInt(3, version);
            sqlf.setObject(4, "LANGUAGE", "MAXLANGCODE", langCode);
            resourceSet.setWhere(sqlf.format());
            // No match is reported as invalidProfileResource, with the profile, resource name and
            // version as message arguments.
            if (resourceSet.isEmpty())
            {
                String[] args = new String[]{profile, resource, String.valueOf(version)};
                throw new NotifyFault(new MXApplicationException("informer", "invalidProfileResource", args));
            }

            // When several rows match, only the first is used.
            NotifyResourceRemote r = (NotifyResourceRemote) resourceSet.getMbo(0);
            // The resource is linked to the session while its fragments are being read; the link
            // is removed once the last byte has been served.
            r.addToSession(sessionId);
            String data = r.getString("DATA");
            // Offset and length count bytes of the decoded data, not characters of the stored
            // Base64 text.
            byte[] resourceBytes = Base64.decodeBase64(data);

            int bytesRead = -1;
            byte[] fragmentBytes;

            // An offset at or past the end yields an empty fragment and leaves bytesRead at -1,
            // which then counts as end of data. For example, offset 10 on a 10-byte resource
            // returns zero bytes and unlinks the resource.
            if (offset < resourceBytes.length)
            {
                ByteArrayInputStream bais = new ByteArrayInputStream(resourceBytes);
                bais.skip(offset);
                // The buffer is sized to the smaller of the requested length and the bytes left
                // after the offset, and never below zero. For example, with a 10-byte resource,
                // offset 4 and length 100, 6 bytes remain, so a 6-byte buffer is made.
                fragmentBytes = new byte[Math.max(0, Math.min(length, bais.available()))];
                bytesRead = bais.read(fragmentBytes);

                // -1 means the stream had nothing left, so an empty fragment is returned instead
                // of an unfilled buffer.
                if (bytesRead == -1)
                {
                    fragmentBytes = new byte[0];
                }

                else if (bytesRead < length)
                {
                    // This trims the buffer to the bytes actually read. In the 10-byte example, 6
                    // bytes are read and 6 is below 100, so the bytes are copied into an exact
                    // 6-byte array.
                    byte[] tmp = new byte[bytesRead];
                    System.arraycopy(fragmentBytes, 0, tmp, 0, bytesRead);
                    fragmentBytes = tmp;
                }
            }
            else
            {
                fragmentBytes = new byte[0];
            }

            // The reply carries the total decoded size, the offset asked for and the fragment's
            // own length, so the client can work out the next offset.
            ProfileResource pr = new ProfileResource(resourceBytes.length, offset, fragmentBytes.length, fragmentBytes);

            // In the example, offset 4 plus 6 bytes read equals the total of 10, so this call
            // served the last fragment.
            if ((bytesRead == -1) || ((offset + bytesRead) == (resourceBytes.length)))
            {
                // If we read -1 bytes it means we reached EOF, or the number of bytes read plus our starting offset equals the length of the file.
                r.removeFromSession(sessionId);
            }
            // The result is marshalled as pretty-printed XML before the compression decision.
            String xml = InformerObjectSerializer.getInstance().serialize(pr, InformerObjectSerializer.MARSHAL_PPRINT);
            return compressMessage(xml, session);
        }
        catch (RemoteException e)
        {
            throw new NotifyFault(e);
        }
        catch (MXException e)
        {
            throw new NotifyFault(e);
        }
        catch (IOException e)
        {
            throw new NotifyFault(e);
        }
        catch (JAXBException e)
        {
            throw new NotifyFault(e);
        }
        finally
        {
            // The resource set is closed on every path, including after the invalidProfileResource
            // fault.
            NotifyUtil.closeAndCleanup(resourceSet);
        }
    }

    @WebMethod(action = "getAvailableResources", operationName = "getAvailableResources")
    public String getAvailableResources(
            String sessionId,
            String profile,
            UserInfo userInfo)
            throws NotifyFault
    {

        // As in getResource, the profile is required before the session is resolved.
        if (isNullOrEmpty(profile))
        {
            throw new NotifyFault(new MXApplicationException("informer", "notificationRequired"));
        }

        SessionInfo session = SessionManager.getValidNotifyAnonymousSessionForProfile(sessionId, profile, userInfo);


        MboSetRemote resourcesSet = null;

        try
        {
            resourcesSet = MXServer.getMXServer().getMboSet("ISNOTIFYRESOURCE", MXServer.getMXServer().getSystemUserInfo());
            // Selects every anonymous resource of the profile, whatever its name, version or
            // language.
            SqlFormat sqlf = new SqlFormat("isanonymous = :yes and notifyid in (select notifyid from isnotify where notifynum = :1)");
            sqlf.setObject(1, "ISNOTIFY", "NOTIFYNUM", profile);
            resourcesSet.setWhere(sqlf.format());
            // Resets the set so the where clause just set is applied before rows are read.
            resourcesSet.reset();
            ProfileResourceList prl = new ProfileResourceList();
            MboRemote resource;
            // Rows are consumed from the front: each pass reads row 0 and then removes it, until
            // getMbo(0) returns null. The loop therefore visits every row without keeping an
            // index.
            while ((resource = resourcesSet.getMbo(0)) != null)
            {
                // A row is added to the list only when the session is anonymous; otherwise rows
                // are still removed, but the list stays empty.
                if (session.isAnonymous())
                {
                    prl.addResource(resource);
                }
                resourcesSet.remove(0);
            }
            // The list is marshalled like getResource's reply and goes through the same
            // compression check.
            String xml = InformerObjectSerializer.getInstance().serialize(prl, InformerObjectSerializer.MARSHAL_PPRINT);
            return compressMessage(xml, session);
        }
        catch (RemoteException e)
        {
            throw new NotifyFault(e);
        }
        catch (MXException e)
        {
            throw new NotifyFault(e);
        }
        catch (JAXBException e)
        {
            throw new NotifyFault(e);
        }
        finally
        {
            NotifyUtil.closeAndCleanup(resourcesSet);
        }

    }

    @WebMethod(action = "sendFile", operationName = "sendFile")
    public String sendFile(
            String sessionId,
            String fragment,
            String fileId,
            String docType,
            String fileName,
            String description,
            boolean complete,
            boolean isCompressed,
            UserInfo userInfo)
            throws NotifyFault
    {

        // Uploads are tied to the session only, not to a profile.
        SessionInfo session = SessionManager.getValidNotifyAnonymousSession(sessionId, userInfo);
        MboSetRemote fileFragmentSet = null;
        FileFragmentRemote fileFragment = null;
        // Only the last name component of the client's file name is kept, so a value such as
        // dir/report.pdf is stored as report.pdf.
        fileName = fileName == null ? null : sanitizeFileName(fileName);

        try
        {
            // Fragment rows are handled under the session user's own user info, not the system
            // user.
            fileFragmentSet = MXServer.getMXServer().getMboSet("ISFILEFRAGMENT", NotifyUtil.getLocalUserInfo(session.getUserId()));
            // A non-blank fileId continues an earlier upload. A blank or missing one starts a new
            // upload, and only then are the document type and file name validated.
            if (fileId != null && fileId.trim().length() > 0)
            {
                SqlFormat sqlf = new SqlFormat("fileid = :1");
                sqlf.setObject(1, "ISFILEFRAGMENT", "FILEID", fileId);
                fileFragmentSet.setWhere(sqlf.format());
                fileFragmentSet.reset();
                // An unknown fileId fails with fileIdNotFound. The fault wraps the
                // MXApplicationException through the MXException handler below.
                if (fileFragmentSet.isEmpty())
                {
                    String[] args = {fileId};
                    throw new MXApplicationException("informer", "fileIdNotFound", args);
                }
                fileFragment = (FileFragmentRemote) fileFragmentSet.getMbo(0);
            }
            else
            {
                SendFileValidationManager.validateFileToReceive(session, docType, fileName);
                // A new random identifier is generated for the upload and returned to the client,
                // which must send it with each later fragment.
                fileId = UUID.randomUUID().toString();
                fileFragment = (FileFragmentRemote) fileFragmentSet.add();
                fileFragment.setValue("FILEID", fileId);
                fileFragment.setValue("DOCTYPE", docType);
                fileFragment.setValue("DESCRIPTION", description);
                fileFragment.setValue("FILENAME", fileName); //just the file name, not a path
            }
            // Each fragment arrives Base64 encoded and, when isCompressed is set, is decompressed
            // after decoding and before it is stored.
            byte[] data = Base64.decodeBase64(fragment);
            if (isCompressed)
            {
                data = NotifyXMLUtils.decompressMessage(data);
            }

            // Fragments are appended in the order the calls arrive. For example, 3 stored bytes
            // plus a 2-byte fragment give a 5-byte buffer with the new bytes at positions 3 and 4.
            if (fileFragment.isNull("DATA"))
            {
                fileFragment.setValue("DATA", data);
            }
            else
            {
                byte[] existingData = fileFragment.getBytes("DATA");
                byte[] buffer = new byte[existingData.length + data.length];
                System.arraycopy(existingData, 0, buffer, 0, existingData.length);
                System.arraycopy(data, 0, buffer, existingData.length, data.length);
                fileFragment.setValue("DATA", buffer);
            }

            if (complete)
            {
                // The fragment row is saved before finalizing, so the assembled data is stored
                // when the finalize step runs on it.
                fileFragmentSet.save();

                long docInfoId = SendFileValidationManager.validateAndFinalizeReceivedFile(session, docType, fileName, fileFragment);
                // Return the document id as a plain number without grouping separators
                NumberFormat nf = NumberFormat.getNumberInstance();
                // The upload id is replaced by the finalized document id, so the complete call
                // returns the document id instead of the upload id.
                nf.setGroupingUsed(false);
                fileId = nf.format(docInfoId);
                // The unique id is taken before the set is closed. A fresh set is then opened to
                // delete the temporary fragment row and save that deletion.
                long id = fileFragment.getUniqueIDValue();
                NotifyUtil.closeAndCleanup(fileFragmentSet);
                fileFragmentSet = MXServer.getMXServer().getMboSet("ISFILEFRAGMENT", NotifyUtil.getLocalUserInfo(session.getUserId()));
                fileFragmentSet.getMboForUniqueId(id).delete();
                fileFragmentSet.save();
            }
            // For an incomplete fragment, this save stores the new or extended DATA so the next
            // call can append to it.
            fileFragmentSet.save();

        }
        catch (NotifyFault e)
        {
            // A NotifyFault passes through unchanged; other checked exceptions below are wrapped
            // into a new NotifyFault.
            throw e;
        }
        catch (RemoteException e)
        {
            throw new NotifyFault(e);
        }
        catch (MXException e)
        {
            throw new NotifyFault(e);
        }
        catch (IOException e)
        {
            throw new NotifyFault(e);
        }
        finally
        {
            NotifyUtil.closeAndCleanup(fileFragmentSet);
        }

        // Returns the upload id after an incomplete fragment, or the formatted document id once
        // complete is true.
        return fileId;
    }

    @WebMethod(action = "getAttachedDocument", operationName = "getAttachedDocument")
    public String getAttachedDocument(
            String sessionId,
            long docInfoId,
            long offset,
            int length,
            UserInfo userInfo)
            throws NotifyFault
    {

        SessionInfo session = SessionManager.getValidNotifyAnonymousSession(sessionId, userInfo);
        try
        {
            // Access to the document is validated before the provider is loaded or any data is
            // read.
            GetAttachedDocumentValidationManager.validateGetAttachedDocument(session, docInfoId);

            // The provider class can be replaced through the informer.attacheddocument.provider
            // property; a blank or missing value selects the default provider.
            String provider = MXServer.getMXServer().getProperty("informer.attacheddocument.provider");
            if (provider == null || provider.trim().length() == 0)
            {
                provider = "com.vallezo.maximo.notify.util.DefaultAttachedDocumentProvider";
            }

            // A new provider instance is created by reflection on each call. A bad class name or a
            // failed construction ends in the generic Exception handler, which logs it and wraps
            // it.
            AttachedDocumentProvider adp = (AttachedDocumentProvider) Class.forName(provider).newInstance();

            AttachedDocumentFragment ad = adp.getAttachedDocumentFragment(docInfoId, offset, length);
            if (ad != null)
            {
                return compressMessage(InformerObjectSerializer.getInstance().serialize(ad), session);
            }
            else
            {
                // A null fragment means the document was not found. The DOCINFO_NOT_FOUND name is
                // used as both the fault message and the fault code.
                NotifyFault nf = new NotifyFault(AttachedDocumentProvider.ERROR_CODE.DOCINFO_NOT_FOUND.toString());
                nf.setFaultCodeAsString(AttachedDocumentProvider.ERROR_CODE.DOCINFO_NOT_FOUND.toString());
                throw nf;
            }
        }
        catch (NotifyFault f)
        {
            // Rethrown as is, so this fault is not logged and wrapped again by the generic handler
            // below.
            throw f;
        }
        catch (MXException e)
        {
            throw new NotifyFault(e);
        }
        catch (Exception e)
        {
            INFORMER_LOGGER.error("Unexpected error getting attached document:", e);
            throw new NotifyFault(e);
        }
    }

    @WebMethod(action = "login", operationName = "login")
    public String login(
            String profile,
            String xml)
            throws NotifyFault
    {
        // Most outcomes are reported in this response object, with a response code and message,
        // and returned as XML. Only a missing profile and unexpected exceptions become faults.
        LoginPublicResponse lpr = new LoginPublicResponse();
        MboSetRemote langSet = null;
        MboSetRemote notifySet = null;
        MboSetRemote userSet = null;
        try
        {
            // While admin mode is on or pending, an ADMIN_MODE response is returned and no session
            // is created.
            if (MXServer.getMXServer().isAdminModeOn(false) || MXServer.getMXServer().isAdminModePending())
            {
                lpr.setResponseMessage("Server is in admin mode and is not accepting logins.");
                lpr.setResponse(LoginPublicResponse.LoginResponse.ADMIN_MODE);
                return InformerObjectSerializer.getInstance().serialize(lpr, InformerObjectSerializer.MARSHAL_PPRINT);
            }

            // A blank profile is the only validation failure reported as a fault instead of a
            // response code.
            if (isNullOrEmpty(profile))
            {
                throw new NotifyFault("informer", "noProfileExtras");
            }

            // The profile must exist, be active and allow anonymous access.
            SqlFormat sqlf = new SqlFormat("notifynum = :1 and active = :yes and anonymousaccess = :yes");
            sqlf.setObject(1, "ISNOTIFY", "NOTIFYNUM", profile);
            notifySet = MXServer.getMXServer().getMboSet("ISNOTIFY", MXServer.getMXServer().getSystemUserInfo());
            notifySet.setWhere(sqlf.format());

            if (notifySet.isEmpty())
            {
                String[] args = {profile};
                lpr.setResponseMessage(MXServer.getMXServer().getMaxMessageCache().getTaggedMessage("informer", "noPublicProfile").getMessage(args));
                lpr.setResponse(LoginPublicResponse.LoginResponse.ERROR);
                return InformerObjectSerializer.getInstance().serialize(lpr, InformerObjectSerializer.MARSHAL_PPRINT);
            }

            MboRemote notify = notifySet.getMbo(0);

            if (isNullOrEmpty(xml))
            {
                lpr.setResponseMessage(MXServer.getMXServer().getMaxMessageCache().getTaggedMessage("informer", "noPubLoginXML").getMessage());
                lpr.setResponse(LoginPublicResponse.LoginResponse.ERROR);
                return InformerObjectSerializer.getInstance().serialize(lpr, InformerObjectSerializer.MARSHAL_PPRINT);
            }

            // The login XML is unmarshalled to LoginPublic. A different root type raises a
            // ClassCastException, which the Throwable handler wraps into a NotifyFault.
            LoginPublic lp = (LoginPublic) InformerObjectSerializer.getInstance().deserialize(new StringReader(xml));

            // Only anonymous logins are accepted here; anything else gets INVALID_CREDENTIALS with
            // no message.
            if (!lp.isAnonymous())
            {
                lpr.setResponse(LoginPublicResponse.LoginResponse.INVALID_CREDENTIALS);
                return InformerObjectSerializer.getInstance().serialize(lpr, InformerObjectSerializer.MARSHAL_PPRINT);
            }

            if (!notify.getBoolean("ANONYMOUSACCESS"))
            {
                String[] args = {profile};
                lpr.setResponseMessage(MXServer.getMXServer().getMaxMessageCache().getTaggedMessage("informer", "noAnonProfile").getMessage(args));
                lpr.setResponse(LoginPublicResponse.LoginResponse.ERROR);
                return InformerObjectSerializer.getInstance().serialize(lpr, InformerObjectSerializer.MARSHAL_PPRINT);
            }

            String langCode = lp.getLangCode();

            // A language code is optional, but when one is given it must exist and be enabled, or
            // an invalidLanguage error is returned.
            if (!isNullOrEmpty(langCode))
            {
                langSet = MXServerFactory.getMXServer().getMboSet("LANGUAGE", MXServerFactory.getMXServer().getSystemUserInfo());
                sqlf = new SqlFormat("maxlangcode = :1 and enabled = :yes");
                sqlf.setObject(1, "LANGUAGE", "MAXLANGCODE", langCode);
                langSet.setWhere(sqlf.format());
                if (langSet.isEmpty())
                {
                    String[] args = {langCode};
                    lpr.setResponseMessage(MXServer.getMXServer().getMaxMessageCache().getTaggedMessage("informer", "invalidLanguage").getMessage(args));
                    lpr.setResponse(LoginPublicResponse.LoginResponse.ERROR);
                    return InformerObjectSerializer.getInstance().serialize(lpr, InformerObjectSerializer.MARSHAL_PPRINT);
                }
            }


            userSet = MXServer.getMXServer().getMboSet("MAXUSER", MXServer.getMXServer().getSystemUserInfo());
            // The session runs as the profile's configured anonymous user, looked up by login id
            // with an equality QBE.
            userSet.setQbe("loginid", "=" + notify.getString("ANONYMOUSUSER"));

            // A profile whose anonymous user does not exist is reported with the same
            // noAnonProfile message as a profile without anonymous access.
            if (userSet.isEmpty())
            {
                String[] args = {profile};
                lpr.setResponseMessage(MXServer.getMXServer().getMaxMessageCache().getTaggedMessage("informer", "noAnonProfile").getMessage(args));
                lpr.setResponse(LoginPublicResponse.LoginResponse.ERROR);
                return InformerObjectSerializer.getInstance().serialize(lpr, InformerObjectSerializer.MARSHAL_PPRINT);
            }

            MboRemote user = userSet.getMbo(0);

            // SUCCESS is set before the session is created. If createSession fails with a remote
            // or MX exception, it changes the response to ERROR.
            lpr.setResponse(LoginPublicResponse.LoginResponse.SUCCESS);
            // The raw language code from the request is passed on; createSession falls back to the
            // user's default language when it is blank.
            createSession(lpr, user, lp.getLangCode(), profile, lp.isSupportsCompression(), lp.getPlatform());

            return InformerObjectSerializer.getInstance().serialize(lpr, InformerObjectSerializer.MARSHAL_PPRINT);
        }
        catch (NotifyFault f)
        {
            throw f;
        }
        catch (JAXBException e)
        {
            INFORMER_LOGGER.error("An error occurred while parsing the public login xml.");
            INFORMER_LOGGER.error(e);
            throw new NotifyFault(e);
        }
        catch (RemoteException e)
        {
            throw new NotifyFault(e);
        }
        catch (MXException e)
        {
            throw new NotifyFault(e);
        }
        catch(Throwable t){
            throw new NotifyFault(t);
        }
        finally
        {
            // All three sets are closed on every exit, including the early returns; sets that were
            // never opened are still null here.
            NotifyUtil.closeAndCleanup(langSet);
            NotifyUtil.closeAndCleanup(notifySet);
            NotifyUtil.closeAndCleanup(userSet);
        }

    }

    @WebMethod(action = "logout", operationName = "logout")
    public void logout(
            String sessionId)
            throws RemoteException
    {
        try
        {
            // Errors while removing the session are logged and swallowed, so logout never reports
            // a failure to the caller.
            SessionManager.removeSession(sessionId);
        }
        catch (Exception e)
        {
            INFORMER_LOGGER.error(e);
        }
    }

    @WebMethod(action = "executeCommand", operationName = "executeCommand")
    public String executeCommand(
            String sessionId,
            String profile,
            String command,
            String xml,
            boolean isCompressed,
            UserInfo userInfo)
            throws NotifyFault
    {
        if (isNullOrEmpty(profile))
        {
            throw new NotifyFault(new MXApplicationException("informer", "notificationRequired"));
        }

        // Commands need both a valid session and a profile matching that session.
        SessionInfo session = SessionManager.getValidNotifyAnonymousSessionForProfile(sessionId, profile, userInfo);

        String userId = session.getUserId();
        // A session without a user id cannot run commands, because the user id is needed for the
        // user-scoped Mbo sets below.
        if (userId == null)
        {
            throw new NotifyFault(new MXApplicationException("informer", "usernameRequired"));
        }
        MboSetRemote commands = null;
        MboSetRemote commandHistorySet = null;
        try
        {
            commands = MXServer.getMXServer().getMboSet("ISNOTIFYCOMMAND", NotifyUtil.getLocalUserInfo(userId));
            // A command is found only by name and only if it is linked as anonymous to the given
            // profile.
            SqlFormat sqlf = new SqlFormat("name = :1 and notifycommandid in (select notifycommandid from isnotifycommandlink where isanonymous = :yes and notifyid = (select notifyid from isnotify where notifynum = :2))");
            sqlf.setObject(1, "ISNOTIFYCOMMAND", "NAME", command);
            sqlf.setObject(2, "ISNOTIFY", "NOTIFYNUM", profile);
            commands.setWhere(sqlf.format());
            // -1 stays as the profile id recorded in history if the profile row cannot be found
            // later.
            long notifyid = -1;
            if (commands.isEmpty())
            {
                // A missing command is logged and then reported with the fault code
                // COMMAND_NOT_FOUND.
                CommandUtilities.logMessage("Did not find command.", "The command was not found", command, xml, -1, session, profile, null);
                NotifyFault nf = new NotifyFault("Command " + command + " not found.");
                nf.setFaultCodeAsString("COMMAND_NOT_FOUND");
                throw nf;
            }
            NotifyCommandRemote cmd = (NotifyCommandRemote) commands.getMbo(0);
            // c is set from the command row before deserializing, so the handlers below can still
            // call c.getGuid() if deserialization throws.
            Command c = cmd.getCommand();
            try
            {
                if (isCompressed)
                {
                    xml = NotifyXMLUtils.decompressMessage(xml);
                }
                // The possibly decompressed XML text is turned into a UTF-8 byte stream for the
                // command deserializer.
                InputStream is = new ReaderInputStream(new StringReader(xml), "UTF-8");

                c = InformerCommandSerializer.getInstance().deserialize(cmd, is);
                // Without a GUID, no history row is written and repeated requests are not
                // detected.
                boolean hasGUID = c.getGuid() != null && c.getGuid().length() > 0;

                if (hasGUID)
                {
                    sqlf = new SqlFormat("guid = :1");
                    sqlf.setObject(1, "ISCOMMANDHISTORY", "GUID", c.getGuid());
                    commandHistorySet = MXServer.getMXServer().getMboSet("ISCOMMANDHISTORY", NotifyUtil.getLocalUserInfo(userId));
                    commandHistorySet.setWhere(sqlf.format());
                    commandHistorySet.reset();
                    if (!commandHistorySet.isEmpty())
                    {
                        // A RUNNING history row means another request with the same GUID is still
                        // executing, so this call polls that row instead of running the command
                        // again.
                        if (commandHistorySet.getMbo(0).getInt("INEXECUTION") == CommandUtilities.ExecutionStatus.RUNNING.getValue())
                        {
                            //This is a duplicate.  Check for completion
                            int intervalInMillis = 5000;
                            // With 5000 ms between polls and a 10000 ms limit, the row is checked
                            // at most twice: the counter goes 0, 5000, 10000, and then the loop
                            // stops.
                            int maxWaitInMillis = 10000;
                            long counter = 0;
                            while (counter < maxWaitInMillis)
                            {
                                Thread.sleep(intervalInMillis);
                                commandHistorySet.reset();
                                // Once the other run has finished successfully, its stored
                                // response is returned, or null when it stored none.
                                if (commandHistorySet.getMbo(0).getInt("INEXECUTION") != CommandUtilities.ExecutionStatus.RUNNING.getValue() && CommandUtilities.commandWasSuccessful(c.getGuid(), true))
                                {
                                    if (!commandHistorySet.getMbo(0).isNull("RESPONSE"))
                                    {
                                        return commandHistorySet.getMbo(0).getString("RESPONSE");
                                    }
                                    return null;
                                }
                                else if (commandHistorySet.getMbo(0).getInt("INEXECUTION") != CommandUtilities.ExecutionStatus.RUNNING.getValue())
                                {
                                    //finished without success, run it again
                                    break;
                                }
                                else
                                {
                                    //wait more
                                    counter += intervalInMillis;
                                }
                            }
                            // Reached with the counter at the limit only when both polls still saw
                            // RUNNING. A break after an unsuccessful finish leaves the counter
                            // below the limit, and execution continues to run the command again.
                            if (counter >= maxWaitInMillis)
                            {
                                throw new CommandStillExecutingFault();
                            }
                        }
                        else if (CommandUtilities.commandWasSuccessful(c.getGuid(), false))
                        {
                            if (!commandHistorySet.getMbo(0).isNull("RESPONSE"))
                            {
                                return commandHistorySet.getMbo(0).getString("RESPONSE");
                            }
                            return null;
                        }
                    }
                    else
                    {//First attempt to execute the command
                        // First attempt: a RUNNING history row is saved before execution, so
                        // concurrent duplicates with the same GUID can see it.
                        MboRemote commandHistory = commandHistorySet.add();
                        commandHistory.setValue("COMMANDID", cmd.getUniqueIDValue());
                        commandHistory.setValue("GUID", c.getGuid());
                        commandHistory.setValue("SESSIONKEY", sessionId);
                        commandHistory.setValue("USERID", userId);
                        commandHistory.setValue("LOGINID", session.getLoginId());
                        commandHistory.setValue("HOSTNAME", MXServer.getMXServer().getRegistryHostName());
                        commandHistory.setValue("NODE", MXServer.getMXServer().getName());
                        commandHistory.setValue("INEXECUTION", CommandUtilities.ExecutionStatus.RUNNING.getValue());
                        // The request XML is kept in history only when CommandUtilities allows it.
                        if (CommandUtilities.isXmlBeStored())
                        {
                            commandHistory.setValue("XML", xml);
                        }
                        try
                        {
                            commandHistorySet.save();
                        }
                        catch (MXSystemException e)
                        {
                            // If the save fails but a row with this GUID now exists, another
                            // request inserted it first, so this call reports still executing.
                            // Otherwise the original error is rethrown.
                            commandHistorySet.clear();
                            commandHistorySet.reset();
                            if (!commandHistorySet.isEmpty())
                            {
                                throw new CommandStillExecutingFault();
                            }
                            throw e;
                        }
                    }
                }

                // The command needs the session and profile name before execute is called.
                c.setSession(session);
                c.setNotificationName(profile);

                //We need to get the notify id to stuff it into history
                MboSetRemote notifySet = null;
                try
                {
                    notifySet = MXServer.getMXServer().getMboSet("ISNOTIFY", MXServer.getMXServer().getSystemUserInfo());
                    sqlf = new SqlFormat("notifynum = :1");
                    sqlf.setObject(1, "ISNOTIFY", "NOTIFYNUM", profile);
                    notifySet.setWhere(sqlf.format());

                    if (!notifySet.isEmpty())
                    {
                        // The profile's unique id is stored in the command history when the
                        // history row is finalized.
                        notifyid = notifySet.getMbo(0).getUniqueIDValue();
                    }
                }
                finally
                {
                    NotifyUtil.closeAndCleanup(notifySet);
                }

                String result = c.execute();

                // Only GUID commands have a history row to mark as SUCCEEDED with the result and
                // XML.
                if (hasGUID)
                {
                    CommandUtilities.finalizeCommandHistory(c.getGuid(), notifyid, result, CommandUtilities.ExecutionStatus.SUCCEEDED, xml);
                }
                return result;
            }
            catch (CommandStillExecutingFault e)
            {
                // Rethrown unchanged, so the duplicate-in-progress fault is not logged as a
                // command error.
                throw e;
            }
            catch (NotifyFault e)
            {
                try
                {
                    // Setting the fault's language is best effort; any failure there is ignored so
                    // the original fault is still thrown.
                    e.setLangCode(NotifyUtil.getLocalUserInfo(session.getUserId()).getLangCode());
                }
                catch (Exception e2)
                {
                }
                CommandUtilities.logError(e, command, xml, -1, session, profile, c.getGuid());
                throw e;
            }
            catch (Throwable e)
            {
                // Other throwables go to handleError with the command's GUID. If it returns
                // without throwing, the method ends by returning null.
                CommandUtilities.handleError(e, command, xml, -1, session, profile, c.getGuid());
            }
        }
        catch (MXException e)
        {
            // Failures before deserialization pass a null GUID, since no command object was read
            // yet.
            CommandUtilities.handleError(e, command, xml, -1, session, profile, null);
        }
        catch (RemoteException e)
        {
            CommandUtilities.handleError(e, command, xml, -1, session, profile, null);
        }
        finally
        {
            // The command set is closed through CommandUtilities and the history set through
            // NotifyUtil, on every exit, including early returns of stored responses.
            CommandUtilities.close(commands);
            NotifyUtil.closeAndCleanup(commandHistorySet);
        }
        return null;
    }

    @WebMethod(action = "getSystemLanguages", operationName = "getSystemLanguages")
    public String getSystemLanguages()
            throws NotifyFault
    {
        try
        {
            String baseLang = MXServer.getMXServer().getBaseLang();
            String[][] langList = MXServer.getMXServer().getLanguageList();
            Collection<String> informerLangs = NotifyUtil.getLangCodes();

            List<SupportedLanguage> languages = new ArrayList<SupportedLanguage>();
            // Each entry is read as a code followed by a name. The code is upper-cased before it
            // is compared with the informer language codes, so lower-case server codes still
            // match.
            for (String[] langInfo : langList)
            {
                String langCode = langInfo[0].toUpperCase();
                if (informerLangs.contains(langCode))
                {
                    String langName = langInfo[1];
                    // Only the base language gets TRUE; every other language gets null instead of
                    // FALSE.
                    Boolean isBaseLang = baseLang.equals(langCode) ? Boolean.TRUE : null;
                    languages.add(new SupportedLanguage(langCode, langName, isBaseLang));
                }
            }

            SupportedLanguages sl = new SupportedLanguages();
            sl.setLanguages(languages);
            return NotifyXMLUtils.getLanguages(sl);
        }
        catch (RemoteException e)
        {
            INFORMER_LOGGER.error("An error occurred while getting languages.");
            INFORMER_LOGGER.error(e);
            throw new NotifyFault(e);
        }
        catch (MXException e)
        {
            INFORMER_LOGGER.error("An error occurred while while getting languages.");
            INFORMER_LOGGER.error(e);
            throw new NotifyFault(e);
        }
    }

    @WebMethod(action = "getVersion", operationName = "getVersion")
    public String getVersion()
            throws NotifyFault
    {
        try
        {
            // The admin-mode manager is looked up lazily and stored in the shared field for later
            // calls.
            if (ad == null)
            {
                ad = (AdminModeManager) MXServer.getMXServer().getFromMaximoCache("ADMINMODE");
            }
            if (ad != null)
            {
                // Admin mode that is pending or active on this instance is reported as a fault
                // with code ADMIN_MODE instead of a version.
                if (ad.isAdminModePendingThisInstance() || ad.isAdminModeOnThisInstance())
                {
                    NotifyFault nf = new NotifyFault("Admin mode is either pending or active.");
                    nf.setFaultCodeAsString("ADMIN_MODE");
                    throw nf;
                }
            }
            return "6.4.0";
        }
        catch (RemoteException e)
        {
            throw new NotifyFault(e);
        }
    }

    @WebMethod(action = "getServerInfo", operationName = "getServerInfo")
    public String getServerInfo()
            throws NotifyFault
    {
        try
        {
            if (ad == null)
            {
                ad = (AdminModeManager) MXServer.getMXServer().getFromMaximoCache("ADMINMODE");
            }

            // The instance id comes from the INFORMERINSTID maximo variable and may be null.
            MaxVarServiceRemote mvs = (MaxVarServiceRemote) MXServer.getMXServer().lookup("MAXVARS");
            String instanceID = mvs.getString("INFORMERINSTID", null);
            ServerInfo si = new ServerInfo("6.4.0", instanceID);
            try
            {
                // The system version is joined as major.minor.mod.patch; for example, parts 1, 2,
                // 3 and 4 give 1.2.3.4.
                String maximoVersion = MaximoVersion.Companion.getSystemVersion().majorVersion + "." +
                                MaximoVersion.Companion.getSystemVersion().minorVersion + "." +
                                MaximoVersion.Companion.getSystemVersion().modLevel + "." +
                                MaximoVersion.Companion.getSystemVersion().patch;

                si.setMaximoVersion(maximoVersion);
            }
            catch (Exception e)
            {
                // Any failure while reading the system version only sets UNKNOWN; the rest of the
                // server info is still returned.
                si.setMaximoVersion("UNKNOWN");
            }
            // Unlike getVersion, admin mode here is reported as a status value in the reply
            // instead of a fault.
            if (ad != null && (ad.isAdminModePendingThisInstance() || ad.isAdminModeOnThisInstance()))
            {
                si.setStatus("ADMIN_MODE");
            }
            else
            {
                si.setStatus("ACTIVE");
            }
            return InformerObjectSerializer.getInstance().serialize(si, InformerObjectSerializer.MARSHAL_PPRINT);
        }
        catch (JAXBException e)
        {
            // A marshalling failure is reported with the jaxberror message, with Session and the
            // exception text as arguments.
            String[] args = {"Session", e.getMessage()};
            throw new NotifyFault(new MXApplicationException("informer", "jaxberror", args));
        }
        catch (RemoteException e)
        {
            throw new NotifyFault(e);
        }
        catch (MXException e)
        {
            throw new NotifyFault(e);
        }
    }

    private boolean isNullOrEmpty(String value)
    {
        // Whitespace-only values count as empty.
        return (value == null) || value.trim().length() == 0;
    }


    private void createSession(LoginPublicResponse lpr, MboRemote maxUser, String langCode, String profile, boolean compression, LoginPublic.Platform platform)
    {
        MboSetRemote sessionSet = null;
        // A local copy starting at the field's default, so property values never change the shared
        // field.
        long timeoutDuration = this.timeoutDuration;

        try
        {
            try
            {
                // The property is in minutes. For example, 30 gives 30 * 60 * 1000 = 1,800,000 ms.
                // A missing value makes parseLong throw NumberFormatException, which keeps the
                // default.
                timeoutDuration = Long.parseLong(MXServerFactory.getMXServer().getProperty("informer.session.timeout"));
                if (timeoutDuration > 0)
                {
                    timeoutDuration = timeoutDuration * 60 * 1000;
                }
            }
            catch (NumberFormatException e)
            {
                INFORMER_LOGGER.warn("The property informer.session.timeout could not be parsed, using default value of 10 minutes.");
            }
            catch (RemoteException e)
            {
                INFORMER_LOGGER.warn("The property informer.session.timeout could not be read, using default value of 10 minutes.");
            }
            catch (MXException e)
            {
                INFORMER_LOGGER.warn("The property informer.session.timeout could not be read, using default value of 10 minutes.");
            }

            // A zero or negative configured value ends up here and is replaced by 10 minutes.
            if (timeoutDuration <= 0)
            {
                timeoutDuration = 10 * 60 * 1000; // 10 minutes
            }

            long timeout;
            try
            {
                // Expiry uses the Maximo server's clock and falls back to the local clock when
                // that call fails.
                timeout = MXServer.getMXServer().getDate().getTime() + timeoutDuration;
            }
            catch (RemoteException e)
            {
                timeout = System.currentTimeMillis() + timeoutDuration;
            }

            Date expires = new Date(timeout);

            String userId = maxUser.getString("USERID");

            // A blank requested language falls back to the anonymous user's default language.
            if (isNullOrEmpty(langCode))
            {
                langCode = NotifyUtil.getLocalUserInfo(userId).getDefaultLang();
            }

            sessionSet = MXServer.getMXServer().getMboSet("ISSESSION", MXServer.getMXServer().getSystemUserInfo());
            MboRemote session = sessionSet.add();
            session.setValue("LOGINID", maxUser.getString("LOGINID"));
            session.setValue("USERID", userId);
            session.setValue("EXPIRES", expires);
            session.setValue("LANGCODE", langCode);
            session.setValue("LASTACTIVE", MXServer.getMXServer().getDate());
            session.setValue("NODE", MXServer.getMXServer().getName());
            session.setValue("HOSTNAME", MXServer.getMXServer().getRegistryHostName());
            session.setValue("PROFILES", profile);
            // The random session key is the session id that the client sends on all later calls.
            session.setValue("SESSIONKEY", UUID.randomUUID().toString());
            session.setValue("SUPPORTSCOMPRESSION", compression);
            session.setValue("ISANONYMOUS", true);
            if (platform != null)
            {
                session.setValue("PLATFORM", platform.toString());
            }
            // The row is saved before the key and expiry are put into the response, so the client
            // only receives a key that was stored.
            sessionSet.save();

            lpr.setExpires(expires);
            lpr.setSessionId(session.getString("SESSIONKEY"));
        }
        catch (RemoteException e)
        {
            INFORMER_LOGGER.error(e);
            // Errors are logged and turned into an ERROR response instead of being thrown, so
            // login still returns a serialized reply.
            lpr.setResponse(LoginPublicResponse.LoginResponse.ERROR);
        }
        catch (MXException e)
        {
            INFORMER_LOGGER.error(e);
            lpr.setResponse(LoginPublicResponse.LoginResponse.ERROR);
        }
        finally
        {
            NotifyUtil.closeAndCleanup(sessionSet);
        }
    }

    private String compressMessage(String message, SessionInfo session)
            throws
            RemoteException,
            MXException
    {
        // Compression applies only when the session supports it and the message's byte length, in
        // the platform default charset, is above the threshold. For example, a 5000-byte reply
        // with the default of 4096 is compressed.
        if (session.supportsCompressions() && message.getBytes().length > getCompressionThreshold())
        {
            // The compressed text is wrapped in a compressed element, so clients can tell it apart
            // from plain XML.
            message = "<compressed>\n" + NotifyXMLUtils.compressMessage(message) + "\n</compressed>";
        }
        return message;
    }

    private long getCompressionThreshold()
            throws
            RemoteException,
            MXException
    {
        // The threshold is read again on every call. The default is 4096 bytes, and a value that
        // cannot be parsed is logged and replaced by 4096.
        String val = MXServerFactory.getMXServer().getProperty("informer.compression.threshold", "4096");
        try
        {
            return Long.valueOf(val);
        }
        catch (Exception e)
        {
            INFORMER_LOGGER.error(e);
            return 4096L;
        }
    }

    private String sanitizeFileName(String fileName)
    {
        // File.getName keeps only the text after the last name separator of the platform, which
        // drops any directory part sent by the client.
        File file = new File(fileName);
        return file.getName();
    }
}
