/*
 * The stand-in's mail sending for MXServer.sendEMail: one javax.mail message to the SMTP server of the
 * settings mxe.smtp.host / mxe.smtp.port (with mxe.smtp.user / mxe.smtp.password when set). Without a
 * host it logs that no mail server is configured and sends nothing. Not rebuilt: the host's mail queue,
 * retries, attachments by file name.
 */
package psdi.server;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

final class MailSender {
    private MailSender() {
    }

    static void send(MXServer server, String to, String cc, String bcc, String from, String subject, String msg,
                     String replyTo) throws MessagingException {
        String host = server.getProperty("mxe.smtp.host");
        if (host == null || host.trim().isEmpty()) {
            MXServer.LOG.warn("No mail server is configured (mxe.smtp.host); the mail '" + subject + "' to " + to
                    + " is not sent");
            return;
        }
        Properties p = new Properties();
        p.setProperty("mail.smtp.host", host.trim());
        p.setProperty("mail.smtp.port", server.getProperty("mxe.smtp.port", "25"));
        String user = server.getProperty("mxe.smtp.user");
        if (user != null) p.setProperty("mail.smtp.auth", "true");
        MimeMessage m = new MimeMessage(Session.getInstance(p));
        if (from == null || from.trim().isEmpty()) m.setFrom();
        else m.setFrom(new InternetAddress(from));
        setRecipients(m, Message.RecipientType.TO, to);
        setRecipients(m, Message.RecipientType.CC, cc);
        setRecipients(m, Message.RecipientType.BCC, bcc);
        if (replyTo != null && !replyTo.trim().isEmpty()) m.setReplyTo(InternetAddress.parse(replyTo));
        String charset = server.getProperty("mxe.email.charset", "UTF-8");
        m.setSubject(subject, charset);
        m.setText(msg == null ? "" : msg, charset, msg != null && msg.contains("<") ? "html" : "plain");
        m.setSentDate(new Date());
        if (user != null) Transport.send(m, user, server.getProperty("mxe.smtp.password", ""));
        else Transport.send(m);
    }

    private static void setRecipients(MimeMessage m, Message.RecipientType type, String list) throws MessagingException {
        if (list != null && !list.trim().isEmpty()) m.setRecipients(type, InternetAddress.parse(list));
    }
}
