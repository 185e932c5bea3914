/*
 * Stand-in for the host's COMMTEMPLATE business object: a communication template whose recipients are its
 * commtmpltsendto rows. convertSendTo gives the comma list of mail addresses of the rows flagged for TO
 * (COMMTMPLT_TO), CC (COMMTMPLT_CC) or BCC (COMMTMPLT_BCC): an EMAIL row is the address itself (its :attr
 * binds resolved against the mbo), a PERSON row the person's primary email. Not rebuilt: ROLE and
 * PERSONGROUP recipients (logged and skipped), the host's communication log and template UI.
 */
package psdi.common.commtmplt;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringJoiner;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.logging.MXLoggerFactory;

public class CommTemplate extends Mbo implements CommTemplateRemote {
    public CommTemplate(MboSet ms) throws RemoteException {
        super(ms);
    }

    public String convertSendTo(String type, MboRemote mbo) throws MXException, RemoteException {
        String flag;
        switch (type) {
            case "COMMTMPLT_TO": flag = "sendto"; break;
            case "COMMTMPLT_CC": flag = "cc"; break;
            case "COMMTMPLT_BCC": flag = "bcc"; break;
            default: throw new MXApplicationException("commtmplt", "invalidsendtotype", new Object[]{type});
        }
        StringJoiner out = new StringJoiner(",");
        try (Connection c = MXServer.getMXServer().getDBManager().newConnection();
             PreparedStatement ps = c.prepareStatement("select s.type, s.sendtovalue, p.primaryemail"
                     + " from commtmpltsendto s left join person p on s.type = 'PERSON' and p.personid = s.sendtovalue"
                     + " where s.templateid = ? and s." + flag + " = 1 order by s.sendtovalue")) {
            ps.setString(1, getString("TEMPLATEID"));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String address = null;
                    if ("EMAIL".equals(rs.getString(1))) {
                        SqlFormat sf = new SqlFormat(mbo, rs.getString(2));
                        sf.setIgnoreUnresolved(true);
                        address = sf.resolveContent();
                    } else if ("PERSON".equals(rs.getString(1))) {
                        address = rs.getString(3);
                    } else {
                        MXLoggerFactory.getLogger("maximo.commtemplate").warn("Recipients of type " + rs.getString(1)
                                + " are not resolved by the stand-in: " + rs.getString(2) + " skipped");
                    }
                    if (address != null && !address.trim().isEmpty()) out.add(address.trim());
                }
            }
        } catch (SQLException e) {
            throw new MXApplicationException("system", "sql", new Object[]{e.getMessage()}, e);
        }
        return out.toString();
    }
}
