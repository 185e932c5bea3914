/*
 * Stand-in for the host's psdi.app.signature.SignatureService (registered in maxservice as SIGNATURE):
 * password expiry from maxuser.pwexpiration and blocking from the user's status (MAXUSERSTATUS synonyms of
 * BLOCKED). Not rebuilt: electronic signatures, login tracking, failed-login counting.
 */
package psdi.app.signature;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import psdi.security.UserInfo;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class SignatureService extends AppService {
    public SignatureService(MXServer mxs) throws RemoteException {
        super(mxs);
    }

    /** Whether the user (login id or user id) has a password expiry date that has passed. */
    public boolean hasPasswordExpired(String user, UserInfo ui) throws MXException, RemoteException {
        return "1".equals(query("select case when u.pwexpiration < current_timestamp then '1' else '0' end", user));
    }

    /** Whether the user's internal status is BLOCKED. */
    public boolean isBlocked(String user, UserInfo ui) throws MXException, RemoteException {
        return "BLOCKED".equals(query("select coalesce(s.maxvalue, u.status)", user));
    }

    private String query(String select, String user) throws MXException {
        try (Connection c = getMXServer().getDBManager().newConnection();
             PreparedStatement ps = c.prepareStatement(select + " from maxuser u left join synonymdomain s"
                     + " on s.domainid = 'MAXUSERSTATUS' and s.value = u.status"
                     + " where upper(u.userid) = upper(?) or upper(u.loginid) = upper(?)")) {
            ps.setString(1, user);
            ps.setString(2, user);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) throw new MXApplicationException("access", "invaliduser", new Object[]{user});
                return rs.getString(1);
            }
        } catch (SQLException e) {
            throw new MXApplicationException("system", "sql", new Object[]{e.getMessage()}, e);
        }
    }
}
