/*
 * Records command failures, tracks each command's execution history, and answers whether a command
 * succeeded. The handleError overloads pass their error to logError, which turns the exception
 * into text and hands it to logMessage. logMessage creates or updates one ISNOTIFYCOMMANDLOG row
 * per GUID and marks the matching ISCOMMANDHISTORY row FAILED through finalizeCommandHistory. When
 * server properties ask for it, logMessage also turns the log into a ticket and can start a
 * workflow on it. commandWasSuccessful later reads both tables back: an active log row means
 * failure, otherwise a history row with the SUCCEEDED code means success.
 */
package com.vallezo.maximo.notify.commands;

import com.vallezo.maximo.notify.security.NotifySession;
import com.vallezo.maximo.notify.util.InformerProp;
import com.vallezo.maximo.notify.util.MboExtensionsKt;
import com.vallezo.maximo.notify.util.MboUtil;
import com.vallezo.maximo.notify.util.MboUtilKt;
import com.vallezo.maximo.notify.util.NotifyConstants;
import com.vallezo.maximo.notify.util.NotifyFault;
import com.vallezo.maximo.notify.util.NotifyUtil;
import com.vallezo.maximo.notify.util.PropUtil;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import javax.xml.bind.JAXBException;

import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jetbrains.annotations.NotNull;
import org.xml.sax.InputSource;

import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.workflow.virtual.InitiateWorkflowMboSetRemote;

public class CommandUtilities {

    private static MXLogger logger = NotifyConstants.INFORMER_LOGGER;

    /**
     * The JAXBException overloads only log the error and return normally, so the caller carries on
     * after the failure is recorded.
     */
    public static void handleError(JAXBException error, String commandName, long id, NotifySession session,
            String notificationName, String guid) throws NotifyFault {
        logError(error, commandName, null, id, session, notificationName, guid);
    }

    public static void handleError(JAXBException error, String commandName, String xml, long id, NotifySession session,
            String notificationName, String guid) throws NotifyFault {
        logError(error, commandName, xml, id, session, notificationName, guid);
    }

    /**
     * Logs the error, then always throws a NotifyFault wrapping it. Setting the user's language
     * code is best effort: any failure, including a null session, leaves the code unset and the
     * fault is still thrown.
     */
    public static void handleError(MXException error, String commandName, long id, NotifySession session,
            String notificationName, String guid) throws NotifyFault {
        logError(error, commandName, null, id, session, notificationName, guid);
        NotifyFault nf = new NotifyFault(error);
        try {
            nf.setLangCode(NotifyUtil.getLocalUserInfo(session.getUserId()).getLangCode());
        } catch (Exception e) {
            // Give up...
        }

        throw nf;
    }

    /**
     * Same as the overload without XML, except the command XML is kept in the log record as well.
     */
    public static void handleError(MXException error, String commandName, String xml, long id, NotifySession session,
            String notificationName, String guid) throws NotifyFault {
        logError(error, commandName, xml, id, session, notificationName, guid);
        NotifyFault nf = new NotifyFault(error);
        try {
            nf.setLangCode(NotifyUtil.getLocalUserInfo(session.getUserId()).getLangCode());
        } catch (Exception e) {
            // Give up...
        }

        throw nf;
    }

    /**
     * Catch-all overload for errors whose static type is neither MXException nor JAXBException; it
     * likewise logs and then always throws a NotifyFault.
     */
    public static void handleError(Throwable error, String commandName, long id, NotifySession session,
            String notificationName, String guid) throws NotifyFault {
        logError(error, commandName, null, id, session, notificationName, guid);
        NotifyFault nf = new NotifyFault(error);
        try {
            nf.setLangCode(NotifyUtil.getLocalUserInfo(session.getUserId()).getLangCode());
        } catch (Exception e) {
            // Give up...
        }

        throw nf;
    }

    public static void handleError(Throwable error, String commandName, String xml, long id, NotifySession session,
            String notificationName, String guid) throws NotifyFault {
        logError(error, commandName, xml, id, session, notificationName, guid);
        NotifyFault nf = new NotifyFault(error);
        try {
            nf.setLangCode(NotifyUtil.getLocalUserInfo(session.getUserId()).getLangCode());
        } catch (Exception e) {
            // Give up...
        }

        throw nf;
    }

    /**
     * For a NotifyFault the fault string becomes the subject, and only the fault's own stack trace
     * is recorded; its cause chain is not walked.
     */
    public static void logError(NotifyFault error, String commandName, String xml, long id, NotifySession session,
            String notificationName, String guid) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        error.printStackTrace(pw);
        logMessage(error.getFaultString(), sw.toString(), commandName, xml, id, session, notificationName, guid);
    }

    public static void logError(Throwable error, String commandName, String xml, long id, NotifySession session,
            String notificationName, String guid) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // The list of causes already seen stops cycles in the cause chain. For a chain A→B→A, the
        // traces of A and B are printed once each and the loop ends.
        Collection<Throwable> causes = new ArrayList<Throwable>(10);
        Throwable cause = error;

        while (cause != null && !causes.contains(cause)) {
            // A blank line is placed between consecutive stack traces, but none before the first.
            if (cause != error)
                pw.append('\n');
            causes.add(cause);
            cause.printStackTrace(pw);
            cause = cause.getCause();
        }

        logMessage(error.getLocalizedMessage(), sw.toString(), commandName, xml, id, session, notificationName, guid);
    }

    public static void logMessage(String subject, String detail, String commandName, long id, NotifySession session,
            String notificationName, String guid) {
        logMessage(subject, detail, commandName, null, id, session, notificationName, guid);
    }

    public static void logMessage(String subject, String detail, String commandName, String xml, long id,
            NotifySession session, String notificationName, String guid) {
        // Without a session there is no user or device to record, so the failure goes only to the
        // server log and no database row is written.
        if (session == null) {
            logger.error("An error occurred while attempting to log a command failure for the command; " + commandName
                    + "The command session has not been set and there user diagnostic information cannot be provided.\n"
                    + subject + "\n" + detail);
            return;
        }

        MboSetRemote logSet = null;
        MboSetRemote notifySet = null;

        try {
            Date errorDate = MXServer.getMXServer().getDate();
            logSet = MXServer.getMXServer().getMboSet("ISNOTIFYCOMMANDLOG",
                    MXServer.getMXServer().getSystemUserInfo());
            String guidRemovedXML = null;
            // With no GUID, the GUID becomes "" so that the lookup below can bind it and the later
            // isEmpty check skips finalizing history; the XML is kept as it is.
            if (guid == null) {
                guid = "";
                guidRemovedXML = xml;
            } else {
                // Removes the first guid element with any namespace prefix from the XML to be
                // logged. For example, "<a><n:guid>42</n:guid></a>" becomes "<a></a>". History
                // still receives the full XML.
                guidRemovedXML = xml == null ? null : xml.replaceFirst("<([^>]*?:?)guid>([^<]*)</[^>]*?guid>", "");
            }

            // Looking the row up by GUID means repeated failures of the same command update one
            // log row instead of adding a new row each time.
            SqlFormat sqlf = new SqlFormat("guid = :1");
            sqlf.setObject(1, "ISNOTIFYCOMMANDLOG", "GUID", guid);

            logSet.setWhere(sqlf.format());

            MboRemote log = null;
            if (logSet.isEmpty()) {
                // ORIGERRORDATE is set only when the row is first created, while ERRORDATE below
                // is refreshed on every failure.
                log = logSet.add();
                log.setValue("ORIGERRORDATE", errorDate);
            } else {
                log = logSet.getMbo(0);
            }

            log.setValue("DEVICENAME", session.getDeviceName());
            log.setValue("DEVICEOS", session.getDeviceOS());
            log.setValue("DEVICESERIALNUM", session.getDeviceSerialNumber());

            // The subject is cut to fit its column with an ellipsis; the detail and XML are stored
            // without truncation.
            setValueTrunc(log, "SUBJECT", subject);

            log.setValue("DETAIL", detail);
            log.setValue("XML", formatXML(guidRemovedXML), MboConstants.NOACCESSCHECK);
            log.setValue("USERID", session.getUserId());
            log.setValue("SESSIONKEY", session.getSessionKey());
            log.setValue("COMMANDNAME", commandName);
            log.setValue("ERRORDATE", errorDate);
            log.setValue("USERNOTIFICATIONID", id);
            log.setValue("ACTIVE", true);
            if (guid != null) {
                log.setValue("GUID", guid);
            }
            // Resetting makes the relationship query run again with the USERNOTIFICATIONID set
            // just below, instead of using rows fetched earlier.
            log.getMboSet("USERNOTIFICATION").reset();

            // -1 stands for "unknown"; only a positive ID is written to the log and history.
            long notifyId = -1;

            // The notification behind the user notification is used first; if there is none, the
            // notification is looked up by its number.
            if (!log.getMboSet("USERNOTIFICATION").isEmpty()) {
                notifyId = log.getMboSet("USERNOTIFICATION").getMbo(0).getLong("NOTIFYID");
            } else {
                notifySet = MXServer.getMXServer().getMboSet("ISNOTIFY", MXServer.getMXServer().getSystemUserInfo());

                sqlf = new SqlFormat("notifynum = :1");
                sqlf.setObject(1, "ISNOTIFY", "NOTIFYNUM", notificationName);

                notifySet.setWhere(sqlf.format());

                if (!notifySet.isEmpty()) {
                    notifyId = notifySet.getMbo(0).getUniqueIDValue();
                }

            }

            if (notifyId > 0) {
                log.setValue("NOTIFYID", notifyId);
            }

            // The log row is saved before history is finalized and a ticket is created, so a
            // failure in those later steps reaches the catch below only after this save has run.
            logSet.save();

            if (!guid.isEmpty()) {
                finalizeCommandHistory(guid, notifyId, null, ExecutionStatus.FAILED,xml);
            }

            String createSR = MXServer.getMXServer().getProperty("informer.onerror.createsr");

            // A ticket is raised only when the property is "1" or "true" in any letter case; if
            // the property is missing, no ticket is raised.
            if ( "1".equals(createSR) || "true".equalsIgnoreCase(createSR)) {
                long logId = log.getUniqueIDValue();
                // Reset and fetched again by unique id alone, so the ticket is built on the saved
                // record (with no guid, "guid = ''" matches no saved row: an empty GUID is stored as null).
                logSet.setWhere("");
                logSet.reset();
                log = logSet.getMboForUniqueId(logId);

                // The ticket object defaults to SR when "informer.createsrtype" is not set.
                String type = (MXServer.getMXServer().getProperty("informer.createsrtype") != null ? MXServer.getMXServer().getProperty("informer.createsrtype") : "SR");

                // The "$sr" relationship with the condition "1=1" just provides a set of the
                // ticket object that a new ticket can be added to.
                MboSetRemote incidentSet = log.getMboSet("$sr", type, "1=1");

                MboRemote incident = incidentSet.add();

                // The description is cut hard to its column length, with no ellipsis, unlike
                // setValueTrunc.
                int length = incidentSet.getMboSetInfo().getMboValueInfo("DESCRIPTION").getLength();

                subject = "Error executing command " + log.getString("COMMANDNAME") + " on device "
                        + log.getString("DEVICENAME") + "; Serial Number " + log.getString("DEVICESERIALNUM");

                if (subject.length() > length) {
                    subject = subject.substring(0, length);
                }

                incident.setValue("DESCRIPTION", subject);
                incident.setValue("DESCRIPTION_LONGDESCRIPTION",
                        "Error:\n" + log.getString("DETAIL") + "\n\nXML:\n" + log.getString("XML"));
                incident.setValue("AFFECTEDPERSON", log.getString("PERSON.PERSONID"));
                incident.setValue("SOURCE", "INFORMER");

                // The reporter is the person of the user info the ticket set runs under.
                incident.setValue("REPORTEDBYID", incident.getUserInfo().getPersonId());

                // Once a ticket exists, the ticket ID is copied onto the log row and the row is
                // deleted, so the failure continues as the ticket rather than as an active log;
                // both changes are saved together just below.
                log.setValue("TICKETID", incident.getString("TICKETID"));
                log.delete();

                logSet.save();

                String wfProcName = MXServer.getMXServer().getProperty("informer.onerror.wfprocess");

                // The workflow starts only when "informer.onerror.wfprocess" holds a name that is
                // not blank.
                if (wfProcName != null && wfProcName.trim().length() > 0) {
                    try {
                        InitiateWorkflowMboSetRemote iwSet = (InitiateWorkflowMboSetRemote) incident
                                .getMboSet("INITIATEWORKFLOW");
                        iwSet.setControlee(incident);
                        iwSet.setup();

                        MboRemote paramMbo = iwSet.setup();
                        paramMbo.setValue("PROCESSNAME", wfProcName);
                        iwSet.execute();
                    } catch (Throwable t) {
                        logger.error(
                                "An error occurred while attempting to initiate the Service Request workflow process "
                                        + wfProcName, t);
                    }
                }
            }

        } catch (Throwable e) {
            // Any failure while recording the error goes to the server log along with the session
            // details and the original subject and detail. Nothing is ever rethrown, so the caller
            // never sees an exception from logMessage.
            try {
                logger.error(String.format(
                        "An error occurred while attempting to log the error; Details about the execution error will not be retained in the Command log, and are printed here instead.\nUser: %s\nDevice: %s\nDevice OS: %s\nDevice Serial Number: %s\nOriginal Error Subject: %s\nOriginal Error Detail: %s\nCause for this error-reporting error follows.",
                        session.getUserId(), session.getDeviceName(), session.getDeviceOS(),
                        session.getDeviceSerialNumber(), subject, detail), e);
            } catch (Throwable e1) {
                // Punt;
            }
        } finally {
            // Both sets are closed here whether logging succeeded or failed.
            close(logSet);
            close(notifySet);
        }
    }

    public static void close(MboSetRemote set) {
        NotifyUtil.closeAndCleanup(set);
    }

    /**
     * Pretty-prints command XML for the log. If parsing fails for any reason, the error is logged
     * and the input is returned unchanged.
     */
    private static String formatXML(String input) {
        try {
            StringWriter sw = new StringWriter();
            SAXBuilder builder = new SAXBuilder();
            // External entities are switched off, and the resolver returns empty content for any
            // external reference, so parsing never loads outside resources.
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            XMLOutputter out = new XMLOutputter();
            out.setFormat(Format.getPrettyFormat());
            out.output(builder.build(new StringReader(input)), sw);

            return sw.toString();
        } catch (Exception e) {
            NotifyConstants.INFORMER_LOGGER.error("Error formatting command XML;", e);
            return input;
        }
    }

    /**
     * Set value on MboRemote object
     * 
     * @param mbo
     *            to set value
     * @param name
     *            of attribute
     * @param value
     *            to set
     * @return true if value was truncated, otherwise false
     * @throws RemoteException
     * @throws MXException
     */
    public static boolean setValueTrunc(MboRemote mbo, String name, String value) throws RemoteException, MXException {
        // The maximum length comes from the attribute metadata of the record's object. For a
        // column of length 10 and a 15-character value, the first 7 characters plus "..." are
        // stored, which is 10 characters. A null value, or an attribute with no metadata, is set
        // unchanged.
        boolean truncated = false;
        if (value != null) {
            MboValueInfo valueInfo = MboUtilKt.getNaryMboValueInfo(mbo.getName(), name);
            if (valueInfo != null) {
                int subjectLen = valueInfo.getLength();
                if (value.length() > subjectLen) {
                    value = value.substring(0, subjectLen - 3) + "...";
                    truncated = true;
                }
            }
        }
        mbo.setValue(name, value);
        return truncated;
    }

    /**
     * These numeric codes are what gets stored in ISCOMMANDHISTORY.INEXECUTION;
     * commandWasSuccessful looks for SUCCEEDED's code 0.
     */
    public enum ExecutionStatus {

        SUCCEEDED(0), // Execution succeeded
        RUNNING(1),   // Execution is in progress.
        FAILED(2);    // Execution failed

        private final int value;

        private ExecutionStatus(int v) {
            value = v;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Writes a command's final outcome onto its existing history row, found by GUID. A null GUID
     * does nothing.
     */
    public static void finalizeCommandHistory(String guid, long notifyId, String result, ExecutionStatus status, String xml)
            throws RemoteException, MXException {

        if (guid != null) {
            final MXServer mxServer = MXServer.getMXServer();

            SqlFormat sql = new SqlFormat("guid = :1");
            sql.setObject(1, "ISCOMMANDHISTORY", "GUID", guid);

            // Checked Maximo exceptions are wrapped in RuntimeException because the lambda cannot
            // throw them.
            MboExtensionsKt.useNewMboSet("ISCOMMANDHISTORY", sql.format(), mxServer.getSystemUserInfo(), false, (commandHistorySet) -> {
                try {
                    // The history row for this GUID must already exist; this method updates it and
                    // never adds one.
                    MboRemote commandHistory = commandHistorySet.getMbo(0);

                    commandHistory.setValue("INEXECUTION", status.getValue());
                    commandHistory.setValue("EXECUTIONDATE", mxServer.getDate(), MboConstants.NOACCESSCHECK);

                    // XML is written to history only when "informer.commandHistory.xml.store" is
                    // enabled.
                    if ( isXmlBeStored() ) {
                        commandHistory.setValue("XML", xml);
                    }

                    if (notifyId > 0) {
                        commandHistory.setValue("NOTIFYID", notifyId);
                    }

                    // A null result leaves any earlier RESPONSE in place rather than clearing it.
                    if (result != null) {
                        commandHistory.setValue("RESPONSE", result);
                    }
                    
                    commandHistorySet.save();
                    return null;
                } catch (MXException | RemoteException e) {
                    throw new RuntimeException(e);
                }
            });
        }
    }

    /**
     * The setting is false when the property is missing, and also false when its value cannot be
     * read as a boolean.
     */
    public static boolean isXmlBeStored() {
        InformerProp xmlStoreProp = PropUtil.INSTANCE.getProp("informer.commandHistory.xml.store");

        if (xmlStoreProp != null) {
            return xmlStoreProp.asBoolean(false);
        }

        return false;
    }

    /**
     * Failure takes priority: an active log row for the GUID makes the answer false, or with the
     * flag set throws a NotifyFault. Only when no such row exists does a SUCCEEDED history row
     * make the answer true. The flag is unboxed, so it must not be null.
     */
    public static boolean commandWasSuccessful(String guid, Boolean throwNotifyFaultInError) throws MXException, RemoteException, SQLException {
        UserInfo userInfo = MXServer.getMXServer().getSystemUserInfo();

        SqlFormat sqlfLog = new SqlFormat("GUID = :1 and ACTIVE = :2");
        sqlfLog.setObject(1, "ISNOTIFYCOMMANDLOG","GUID", guid);
        sqlfLog.setBoolean(2,true);

        // If the log visitor gets called, it means there the command log is active in which case the
        // command definitely failed.
        int logRecordVisited = MboUtil.visitMbosReadOnly(userInfo, "ISNOTIFYCOMMANDLOG", sqlfLog.format(), new NotifyUtil.MboVisitor() {
            @Override
            public void visit(@NotNull MboRemote commandLog) throws MXException, RemoteException {
                // Throws on the first active log row visited, using that log's subject as the
                // fault message.
                if (throwNotifyFaultInError) {
                    throw new NotifyFault(commandLog.getString("SUBJECT"));
                }
            }
        });

        if (logRecordVisited == 0) {

            // No LOG Records, check the history
            SqlFormat sqlfHistory = new SqlFormat("GUID = :1 and INEXECUTION = :2");
            sqlfHistory.setObject(1, "ISCOMMANDHISTORY","GUID", guid);
            sqlfHistory.setInt(2,ExecutionStatus.SUCCEEDED.getValue());

            // True only if a history row with the SUCCEEDED code exists; RUNNING, FAILED or no row
            // at all all give false.
            return MboUtil.exists(userInfo, "ISCOMMANDHISTORY", sqlfHistory.format());
        }

        return false;
    }

}
