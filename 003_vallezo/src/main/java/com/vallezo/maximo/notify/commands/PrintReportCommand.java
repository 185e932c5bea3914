/*
 * Validates a print request, then runs a BIRT report as a PDF and sends it to a named printer on a
 * background thread, optionally mailing the PDF first. execute checks the report and app names and
 * resolves the printer, falling back to the informer.report.defaultprinter property. It then
 * confirms the report is registered for the app in the REPORT set, hands the work to an
 * InformerThread and returns at once. The thread reads reportName, appName, printerName, params
 * and emailAddress from this object when it runs, not copies taken at hand-off. sendReport builds
 * the SMTP session from server properties and attaches the PDF, and setNotifyMbo fills the printer
 * list that is serialized back out.
 */
package com.vallezo.maximo.notify.commands;

import com.ibm.tivoli.maximo.report.birt.admin.ReportAdminServiceRemote;
import com.ibm.tivoli.maximo.report.birt.runtime.ReportParameterData;
import com.vallezo.maximo.notify.UserNotification;
import com.vallezo.maximo.notify.util.InformerThread;
import com.vallezo.maximo.notify.util.NotifyConstants;
import com.vallezo.maximo.notify.util.NotifyFault;
import com.vallezo.maximo.notify.util.NotifyUtil;

import java.awt.print.PrinterJob;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.print.PrintService;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;

import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * An informer command that runs a BIRT report as PDF and prints it, optionally mailing the PDF as well.
 */
@XmlRootElement(name = "command", namespace = "http://www.vallezo.com/maximo/notify")
@XmlType(namespace = "http://www.vallezo.com/maximo/notify")
public class PrintReportCommand extends BasicCommand
{
    /**
     * Returned by getName to identify this command type.
     */
    public static final String                COMMAND_NAME     = "PRINT_REPORT";

    /**
     * Looked up by REPORTNAME. execute appends ".rptdesign" here when only the suffixed name is
     * found, and that change stays on the object.
     */
    private String                            reportName;
    private String                            appName;
    /**
     * Matched case-insensitively against print service names. When it is null or empty, execute
     * stores the server default printer here.
     */
    private String                            printerName;
    /**
     * Null skips mailing. An empty string still reaches sendReport, which logs a warning and sends
     * nothing.
     */
    private String                            emailAddress;
    /**
     * Each entry becomes a named report parameter, in list order.
     */
    private ArrayList<PrintReportParam>       params           = new ArrayList<PrintReportParam>();
    /**
     * Filled by setNotifyMbo from the installed print services and serialized under <printers>.
     */
    private ArrayList<String>                 availablePrinters = new ArrayList<String>();

    @Override
    public String execute() throws NotifyFault
    {
        // Names that are null or only whitespace are rejected before any server or printer lookup.
        if (reportName == null || reportName.trim().length() <= 0)
        {
            throw new NotifyFault(new MXApplicationException("informer", "reportNameRequired"));
        }
        if (appName == null || appName.trim().length() <= 0)
        {
            throw new NotifyFault(new MXApplicationException("informer", "reportAppRequired"));
        }

        MboSetRemote reportSet = null;
        try
        {
            // Only a null or empty name triggers the default. A name made of spaces is kept as it
            // is and must then match a printer below.
            if (printerName == null || printerName.length() <= 0)
            {
                // try to get default printer
                printerName = MXServer.getMXServer().getProperty("informer.report.defaultprinter");
            }
            if (printerName == null || printerName.length() <= 0)
            {
                throw new NotifyFault(new MXApplicationException("informer", "reportPrinterRequired"));
            }

            PrintService selectedPrinter = null;
            // Checks that the printer exists now, so a bad name fails the request synchronously
            // instead of only showing in the thread's log.
            PrintService[] printers = PrinterJob.lookupPrintServices();
            for (PrintService printer : printers)
            {
                if (printerName.equalsIgnoreCase(printer.getName()))
                {
                    selectedPrinter = printer;
                    break;
                }
            }

            if (selectedPrinter == null)
            {
                throw new NotifyFault(new MXApplicationException("informer", "reportPrinterNotFound",
                        new String[] { printerName }));
            }

            // Queried with the system user's info rather than the requesting user's.
            reportSet = MXServer.getMXServer().getMboSet("REPORT", MXServer.getMXServer().getSystemUserInfo());
            // SqlFormat binds the name as a typed parameter of REPORT.REPORTNAME instead of
            // splicing raw text into the where clause.
            SqlFormat sqlf = new SqlFormat("reportname = :1");
            sqlf.setObject(1, "REPORT", "REPORTNAME", reportName);
            reportSet.setWhere(sqlf.format());
            reportSet.reset();
            // Retries with the suffix, e.g. "wo_list" becomes "wo_list.rptdesign". A name that
            // already ends in .rptdesign and is not found falls through and fails the app check
            // below with reportAppNotFound.
            if (reportSet.isEmpty() && !reportName.endsWith(".rptdesign"))
            {
                reportName += ".rptdesign";
                sqlf.setObject(1, "REPORT", "REPORTNAME", reportName);
                reportSet.setWhere(sqlf.format());
                reportSet.reset();
                if (reportSet.isEmpty())
                {
                    throw new NotifyFault(new MXApplicationException("informer", "reportNotFound", new String[]
                    { reportName }));
                }
            }
            
            // A report found by name alone is not enough; it must also be registered under
            // appName.
            sqlf = new SqlFormat("reportname = :1 and appname = :2");
            sqlf.setObject(1, "REPORT", "REPORTNAME", reportName);
            sqlf.setObject(2, "REPORT", "APPNAME", appName);
            reportSet.setWhere(sqlf.format());
            reportSet.reset();
            if (reportSet.isEmpty())
            {
                throw new NotifyFault(new MXApplicationException("informer", "reportAppNotFound", new String[]
                { reportName, appName }));
            }

            // Kept as a final local because the thread runs after this method returns. The report
            // is then run with user info built for this id.
            final String userId = session.getUserId();

            // generate and print the report in a separate thread
            new InformerThread("Informer Print Report Command", NotifyConstants.INFORMER_COMMAND_LOGGER)
            {

                @Override
                protected void runInformerTask()
                {
                    try
                    {
                        // Looked up inside the thread, so lookup or report failures are logged by
                        // the outer catch and never reach the caller.
                        ReportAdminServiceRemote reportservice = (ReportAdminServiceRemote) MXServer.getMXServer().lookup("BIRTREPORT");
                        ReportParameterData para = new ReportParameterData();

                        for (PrintReportParam p : params)
                        {
                            para.addParameter(p.getName(), p.getValue());
                        }

                        // Renders the whole report into an in-memory PDF byte array. "pdf" selects
                        // the format and "report.pdf" is the output name given to the service.
                        byte[] reportOutput = reportservice.runReport(NotifyUtil.getLocalUserInfo(userId), reportName, appName, para,
                                "report.pdf", "pdf");

                        // send email with PDF to email address
                        if (emailAddress != null)
                        {
                            try
                            {
                                // Mailing happens before printing, and any failure is caught here
                                // so that printing still runs.
                                sendReport("maximo@mailer.example", emailAddress, "Report from Maximo", "", reportOutput);
                            }
                            catch (Exception e)
                            {
                                NotifyConstants.INFORMER_COMMAND_LOGGER.error("Error mailing report " + reportName, e);
                            }
                        }

                        PDDocument doc = null;
                        try
                        {
                            BufferedInputStream bis = new BufferedInputStream(new ByteArrayInputStream(reportOutput));
                            // PDFBox parses the bytes from memory. A malformed PDF throws here and
                            // is logged as a print error.
                            doc = PDDocument.load(bis);

                            PrinterJob pj = PrinterJob.getPrinterJob();

                            // look the printer up again by name
                            PrintService[] printers = PrinterJob.lookupPrintServices();
                            PrintService selectedPrinter = null;
                            for (PrintService printer : printers)
                            {
                                if (printerName.equalsIgnoreCase(printer.getName()))
                                {
                                    selectedPrinter = printer;
                                    break;
                                }
                            }

                            pj.setPrintService(selectedPrinter);

                            // PDFPageable supplies each PDF page to the job, and print() sends the
                            // whole document to the chosen service.
                            pj.setPageable(new PDFPageable(doc));
                            pj.print();
                        }
                        catch (Exception e)
                        {
                            NotifyConstants.INFORMER_COMMAND_LOGGER.error("Error printing report " + reportName, e);
                        }
                        finally
                        {
                            // Once loaded, the document is closed on every path. Close errors are
                            // logged separately so they do not hide the print result.
                            if (doc != null)
                            {
                                try
                                {
                                    doc.close();
                                }
                                catch (Exception e)
                                {
                                    NotifyConstants.INFORMER_COMMAND_LOGGER.error("Error closing report " + reportName, e);
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // Catches failures from the service lookup or the report run. The thread
                        // ends after logging, and nothing is printed or mailed.
                        NotifyConstants.INFORMER_COMMAND_LOGGER.error("Error printing report " + reportName, e);
                    }
                }

            }.start();
        }
        catch (RemoteException e)
        {
            // Remote and Maximo errors from the validation queries are wrapped for the caller.
            // Errors from printing never arrive here.
            throw new NotifyFault(e);

        }
        catch (MXException e)
        {
            throw new NotifyFault(e);
        }
        finally
        {
            // Runs on every path, including validation faults. reportSet is still null if the
            // failure came before the REPORT query.
            NotifyUtil.closeAndCleanup(reportSet);
        }

        // Returns before the report is generated, so whether printing succeeded shows only in the
        // log.
        return null;
    }

    @Override
    public void setNotifyMbo(UserNotification notifyMbo) throws MXException, RemoteException
    {
        // Base setup runs first, then the printer list is filled for serialization.
        super.setNotifyMbo(notifyMbo);
        setAvailablePrinters();
    }

    @XmlElement(name = "reportname", namespace = "http://www.vallezo.com/maximo/notify")
    public String getReportName()
    {
        return reportName;
    }

    public void setReportName(String reportName)
    {
        this.reportName = reportName;
    }

    @XmlElement(name = "printername", namespace = "http://www.vallezo.com/maximo/notify")
    public String getPrinterName()
    {
        return printerName;
    }

    public void setPrinterName(String printerName)
    {
        this.printerName = printerName;
    }

    @XmlElementWrapper(name = "params", namespace = "http://www.vallezo.com/maximo/notify")
    @XmlElement(name = "param", namespace = "http://www.vallezo.com/maximo/notify")
    public ArrayList<PrintReportParam> getParams()
    {

        return params;
    }

    public void setParams(ArrayList<PrintReportParam> params)
    {

        this.params = params;
    }

    @XmlElement(name = "appname", namespace = "http://www.vallezo.com/maximo/notify")
    public String getAppName()
    {

        return appName;
    }

    public void setAppName(String appName)
    {
        this.appName = appName;
    }

    @Override
    public String getName()
    {
        return COMMAND_NAME;
    }

    @XmlElementWrapper(name = "printers", namespace = "http://www.vallezo.com/maximo/notify")
    @XmlElement(name = "printer", namespace = "http://www.vallezo.com/maximo/notify")
    public ArrayList<String> getAvailablePrinters()
    {

        return availablePrinters;
    }

    /**
     * Appends the name of every installed print service. The list is not cleared first, so each
     * call adds the full set again.
     */
    private void setAvailablePrinters()
    {
        PrintService[] printers = PrinterJob.lookupPrintServices();
        for (PrintService printer : printers)
        {
            availablePrinters.add(printer.getName());
        }
    }

    @XmlElement(name = "emailaddress", namespace = "http://www.vallezo.com/maximo/notify")
    public String getEmailAddress()
    {

        return emailAddress;
    }

    public void setEmailAddress(String emailAddress)
    {

        this.emailAddress = emailAddress;
    }

    @Override
    public String getVersion()
    {
        return "1.0.0";
    }

    public class SmtpAuthenticator extends Authenticator
    {
        /**
         * Fixed credentials, returned whenever the mail session asks for authentication.
         */
        PasswordAuthentication pwAuth = null;

        public SmtpAuthenticator(String user, String password)
        {
            pwAuth = new PasswordAuthentication(user, password);
        }

        protected PasswordAuthentication getPasswordAuthentication()
        {
            return pwAuth;
        }
    }

    /**
     * Sends one message with the PDF attached, building SMTP settings from server properties. It
     * returns quietly after logging when the address or sender is missing or the sender will not
     * parse. Messaging failures propagate to the caller, which logs them.
     */
    private void sendReport(String sendFrom, String address, String subject, String body, byte[] pdf) throws MessagingException
    {
        if (NotifyConstants.INFORMER_COMMAND_LOGGER.isDebugEnabled())
        {
            NotifyConstants.INFORMER_COMMAND_LOGGER.debug("Sending mail from " + sendFrom + " to " + address + "\nsubject: " + subject
                    + "\nbody:\n" + body);
        }

        if (address == null || address.length() == 0)
        {
            NotifyConstants.INFORMER_COMMAND_LOGGER.warn("A destination email address was not provided for the Maximo Mailer message, message will not be sent.");
            return;
        }

        try
        {
            MXServer server = MXServer.getMXServer();
            // JVM system properties act as defaults, so any mail.* setting not put here still
            // comes from the system.
            Properties mailProps = new Properties(System.getProperties());

            SmtpAuthenticator mailAuth = null;
            // Informer-specific SMTP credentials take priority. The general mxe.smtp values are
            // used only when those are null or empty.
            String user = server.getProperty("informer.smtp.user");

            if (user == null || user.length() == 0)
            {
                user = server.getProperty("mxe.smtp.user");
            }

            String password = server.getProperty("informer.smtp.password");

            if (password == null || password.length() == 0)
            {
                password = server.getProperty("mxe.smtp.password");
            }

            // Authentication is switched on only when both user and password are non-empty.
            // Otherwise the session has no authenticator.
            if (user != null && user.length() > 0 && password != null && password.length() > 0)
            {
                mailAuth = new SmtpAuthenticator(user, password);
                mailProps.put("mail.smtp.auth", "true");
            }

            // look for any TLS properties

            String useTLS = null;
            String tlsPortProp = null;
            String smtpHost = null;

            try
            {

                // The host falls back only on null. An empty informer host is not replaced; it is
                // then skipped below, which leaves the system default in place.
                smtpHost = server.getProperty("informer.smtp.host");

                if (smtpHost == null)
                {
                    smtpHost = server.getProperty("mail.smtp.host");
                }

                useTLS = MXServer.getMXServer().getConfig().getProperty("informer.smtp.useTLS");
                tlsPortProp = MXServer.getMXServer().getConfig().getProperty("informer.smtp.tlsPort");

            }
            catch (RemoteException e)
            {
                // A remote failure here is logged, and mailing continues with whatever host and
                // TLS values were read before it.
                NotifyConstants.INFORMER_COMMAND_LOGGER.error(e);
            }

            if (smtpHost != null && !smtpHost.equals(""))
            {
                mailProps.put("mail.smtp.host", smtpHost);
            }

            // using TLS, adjust port and setup the security protocol
            if ((useTLS != null && ("true".equalsIgnoreCase(useTLS) || "1".equals(useTLS) || "Y".equalsIgnoreCase(useTLS))))
            {
                // TLS turns on for "true" or "Y" in any case, or for "1". The port is
                // informer.smtp.tlsPort if set, else 587, and STARTTLS is made mandatory.
                if (tlsPortProp != null)
                {
                    mailProps.put("mail.smtp.port", tlsPortProp);
                }
                else
                {
                    mailProps.put("mail.smtp.port", "587");
                }

                mailProps.put("mail.smtp.starttls.enable", "true");
                mailProps.put("mail.smtp.starttls.required", "true");
            }

            String fromEmail = sendFrom;

            // The server admin address is used only when null is passed as the sender.
            if (fromEmail == null)
            {
                fromEmail = server.getProperty("mxe.adminEmail");
            }

            if (fromEmail == null || fromEmail.length() == 0)
            {
                NotifyConstants.INFORMER_COMMAND_LOGGER.error("The property mxe.adminEmail has not been set and therefore an email cannot be sent at this time.");
                return;
            }

            // A new session is built for each message, so current property values are picked up
            // every time.
            Session session = Session.getInstance(mailProps, mailAuth);

            MimeMessage msg = new MimeMessage(session);

            // set from address
            InternetAddress fromAddr = null;

            try
            {
                InternetAddress[] fromAddrArray = null;
                // Only the first parsed address is used, e.g. "a@x, b@y" yields a@x.
                fromAddrArray = InternetAddress.parse(fromEmail);
                fromAddr = fromAddrArray[0];
            }
            catch (AddressException e)
            {
                NotifyConstants.INFORMER_COMMAND_LOGGER.error(e);
                return;
            }

            try
            {
                if (fromAddr == null)
                {
                    fromAddr = new InternetAddress();
                }
                // The display name is set to the full sender string, so the From header shows the
                // address as its own name.
                fromAddr.setPersonal(fromEmail);
            }
            catch (UnsupportedEncodingException e)
            {

                NotifyConstants.INFORMER_COMMAND_LOGGER.error(e);
                return;
            }

            msg.setFrom(fromAddr);

            // set to address
            InternetAddress[] toAddress = InternetAddress.parse(address);
            // Comma-separated lists are accepted, so emailAddress can name several recipients. A
            // malformed list throws AddressException to the caller.
            msg.setRecipients(Message.RecipientType.TO, toAddress);

            // set sent date
            try
            {
                // Server time is preferred; any failure falls back to this JVM's clock.
                msg.setSentDate(server.getDate());
            }
            catch (Exception e)
            {
                msg.setSentDate(new Date());
            }

            // Newlines are stripped, e.g. "Daily\nReport" becomes "DailyReport".
            if (subject != null && subject.contains("\n"))
            {
                subject = subject.replaceAll("\n", "");
            }

            // set subject
            msg.setSubject(subject);

            Multipart mp = new MimeMultipart();

            // add text
            if (body != null)
            {
                MimeBodyPart mbp = new MimeBodyPart();
                mbp.setContent(body, "text/html");
                mp.addBodyPart(mbp);
            }

            msg.setContent(body, "text/html");

            MimeBodyPart mbp;

            String charset = server.getConfig().getProperty("mxe.email.charset");

            // attach the PDF
            if (pdf != null)
            {
                // The PDF is attached only when bytes are present.
                ByteArrayDataSource bads = new ByteArrayDataSource(pdf, "application/pdf");
                mbp = new MimeBodyPart();
                mbp.setDataHandler(new DataHandler(bads));
                // The attachment name drops a trailing .rptdesign, e.g. "wo_list.rptdesign"
                // becomes "wo_list.pdf" and "wo_list" becomes "wo_list.pdf".
                mbp.setFileName(reportName.replaceFirst("\\.rptdesign$", "") + ".pdf");
                mp.addBodyPart(mbp);
            }

            msg.setContent(mp);
            // Transport.send opens the connection, sends the message and closes it, using the
            // session's settings.
            Transport.send(msg);

            if (NotifyConstants.INFORMER_COMMAND_LOGGER.isDebugEnabled())
            {
                NotifyConstants.INFORMER_COMMAND_LOGGER.debug("Mail successfully sent");
            }
        }
        catch (RemoteException e)
        {
            // Remote failures from server property lookups are logged instead of propagated.
            NotifyConstants.INFORMER_COMMAND_LOGGER.error(e);
        }
    }
}
