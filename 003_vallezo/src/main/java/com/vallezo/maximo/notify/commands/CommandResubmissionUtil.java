/*
 * Re-runs a command whose failure was recorded in an error log record, replaying it for the same
 * user and device. It opens a temporary authenticated session for that user and device, then reads
 * the stored command XML using the command definition. It puts the original GUID back on the
 * command, writes it out again, and executes it through NotifyService. Afterwards it marks the
 * error inactive and queues an ERROR_RESOLVED push for the devices registered to the same
 * notification. The session is removed and the session set closed whether or not execution
 * succeeds, and every listed checked or runtime failure is rethrown as one "resubmitError"
 * application error.
 */
package com.vallezo.maximo.notify.commands;

import com.vallezo.maximo.notify.NotifyCommandRemote;
import com.vallezo.maximo.notify.NotifyService;
import com.vallezo.maximo.notify.NotifySesssionSetRemote;
import com.vallezo.maximo.notify.push.PushQueueManager;
import com.vallezo.maximo.notify.security.SessionInfo;
import com.vallezo.maximo.notify.security.SessionManager;
import com.vallezo.maximo.notify.util.InformerCommandSerializer;
import com.vallezo.maximo.notify.util.InformerObjectSerializer;
import com.vallezo.maximo.notify.util.NotifyFault;
import com.vallezo.maximo.notify.util.NotifyUtil;
import com.vallezo.maximo.notify.xml.NotificationSession;

import java.io.InputStream;
import java.io.StringReader;
import java.rmi.RemoteException;

import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.io.input.ReaderInputStream;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class CommandResubmissionUtil {

    public static void resubmitCommandInError(MboRemote error) throws MXException, RemoteException {
        try {
            // The GUID is required because it is copied onto the rebuilt command further down, so
            // an error record without one is rejected before any session is created.
            if (error.isNull("GUID"))
                throw new MXApplicationException("informer", "missingGUID");
            MXServer mxServer = MXServer.getMXServer();

            String userId = error.getString("USERID");
            // The session reuses the device details saved on the error record, and takes the
            // language and login ID from the user's local user info.
            SessionInfo sessionInfo = new SessionInfo(userId, error.getString("DEVICENAME"),
                    error.getString("DEVICESERIALNUM"), error.getString("DEVICEOS"), true,
                    error.getString("NOTIFY.NOTIFYNUM"), NotifyUtil.getLocalUserInfo(userId).getDefaultLang(),
                    NotifyUtil.getLocalUserInfo(userId).getLoginID(), false);
            NotifySesssionSetRemote sessionSet = (NotifySesssionSetRemote) mxServer.getMboSet("ISSESSION",
                    mxServer.getSystemUserInfo());

            try {
                // Adding the session creates an ISSESSION record, and its EXPIRES date becomes the
                // expiry of the in-memory session handle.
                MboRemote sessionMbo = sessionSet.addSession(sessionInfo);

                try {
                    NotificationSession sessionHandle = new NotificationSession();
                    sessionHandle.setAuthenticated(true);
                    sessionHandle.setSessionId(sessionInfo.getSessionKey());
                    sessionHandle.setExpires(sessionMbo.getDate("EXPIRES"));

                    // The ":commandname" bind takes its value from the error record's own
                    // COMMANDNAME attribute, so this set holds the definition of the failed
                    // command.
                    MboSetRemote commands = error.getMboSet("$isnotifycommand", "ISNOTIFYCOMMAND",
                            "name = :commandname");
                    NotifyCommandRemote cmd = (NotifyCommandRemote) commands.getMbo(0);
                    // No matching command definition means the stored XML cannot be read back, so
                    // the resubmission stops with the command name in the message.
                    if (cmd == null) {
                        String message = "No such Command found: " + error.getString("COMMANDNAME");
                        String[] args = new String[] { message };
                        throw new MXApplicationException("informer", "resubmitError", args);
                    }

                    InformerCommandSerializer serializer = InformerCommandSerializer.getInstance();
                    // The stored XML is held as a string, so it is turned into a UTF-8 byte stream
                    // because the serializer reads from an InputStream.
                    InputStream is = new ReaderInputStream(new StringReader(error.getString("XML")),"UTF-8");
                    Command c = serializer.deserialize(cmd, is);

                    ((BasicCommand)c).setGuid(error.getString("GUID"));

                    String reconstitutedXML = serializer.serialize(cmd, c, InformerObjectSerializer.MARSHAL_BASIC);

                    NotifyService service = new NotifyService(mxServer);
                    service.internalExecuteCommand(error.getLong("USERNOTIFICATIONID"), sessionHandle.getSessionId(),
                            error.getString("NOTIFY.NOTIFYNUM"), error.getString("COMMANDNAME"), reconstitutedXML, false,
                            false, mxServer.getUserInfo(userId));

                    // An inactive log no longer counts as a failure in
                    // CommandUtilities.commandWasSuccessful, which only looks at rows where ACTIVE
                    // is true.
                    error.setValue("ACTIVE", false);
                    MboSetRemote pushDeviceSet = error.getMboSet("DEVICE.PUSHDEVICE");
                    for (MboRemote pushDevice = pushDeviceSet.moveFirst(); pushDevice != null; pushDevice = pushDeviceSet
                            .moveNext()) {
                        // Only push devices registered to the same notification number, compared
                        // without regard to case, are told the error is resolved.
                        if (pushDevice.getString("PUSHREG.NOTIFY.NOTIFYNUM")
                                .equalsIgnoreCase(error.getString("NOTIFY.NOTIFYNUM"))) {
                            PushQueueManager.getInstance().addQueuedItem(pushDevice.getUniqueIDValue(),
                                    PushQueueManager.PushType.ERROR_RESOLVED);
                        }
                    }

                } finally {
                    // The temporary session is dropped even when execution throws, so a
                    // resubmission never leaves a live session behind.
                    SessionManager.removeSession(sessionInfo.getSessionKey());
                }
            } finally {
                NotifyUtil.closeAndCleanup(sessionSet);
            }

        } catch (NotifyFault e) {
            // Each of these exception types gets the same wrapping: a "resubmitError" with one
            // empty argument and the original exception as its cause.
            String[] args = new String[] { "" };
            throw new MXApplicationException("informer", "resubmitError", args, e);
        } catch (JAXBException e) {
            String[] args = new String[] { "" };
            throw new MXApplicationException("informer", "resubmitError", args, e);
        } catch (XMLStreamException e) {
            String[] args = new String[] { "" };
            throw new MXApplicationException("informer", "resubmitError", args, e);
        } catch (RuntimeException e) {
            String[] args = new String[] { "" };
            throw new MXApplicationException("informer", "resubmitError", args, e);
        }
    }
}
