/*
 * Stand-in for the host's psdi.security.SecurityService (registered in maxservice as SECURITY): users are
 * the rows of maxuser, active when their status (through the MAXUSERSTATUS synonyms) is ACTIVE, and the
 * password is the stand-in's own maxuser.password column, compared as stored. Not rebuilt: the host's
 * password hashing and policies, LDAP/app-server security, login tracking, failed-login blocking.
 */
package psdi.security;

import java.rmi.RemoteException;
import java.security.MessageDigest;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXAccessException;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class SecurityService extends AppService {
    public SecurityService(MXServer mxs) throws RemoteException {
        super(mxs);
    }

    /**
     * The UserInfo of an active user named by user id or login id, without a password (the caller has
     * identified the user already). The flag is the host's; the stand-in's check does not depend on it.
     */
    public UserInfo authenticateUser(String user, boolean b) throws MXException, RemoteException {
        return getMXServer().getUserInfo(activeUser(user, null, false));
    }

    /** The UserInfo of an active user whose login id (or user id) and password match; else MXAccessException. */
    public UserInfo authenticateUser(String login, String password) throws MXException, RemoteException {
        return getMXServer().getUserInfo(activeUser(login, password, true));
    }

    /** Whether login id and password are those of an active user, and of the user of ui when it is given. */
    public boolean isUser(UserInfo ui, String loginId, String password) throws MXException, RemoteException {
        try {
            String userId = activeUser(loginId, password, true);
            return ui == null || userId.equalsIgnoreCase(ui.getUserName());
        } catch (MXAccessException e) {
            return false;
        }
    }

    /** The user id of the active user; MXAccessException when there is none or the password does not match. */
    private String activeUser(String user, String password, boolean checkPassword) throws MXException {
        try (Connection c = getMXServer().getDBManager().newConnection();
             PreparedStatement ps = c.prepareStatement("select u.userid, u.password, coalesce(s.maxvalue, u.status)"
                     + " from maxuser u left join synonymdomain s on s.domainid = 'MAXUSERSTATUS' and s.value = u.status"
                     + " where upper(u.userid) = upper(?) or upper(u.loginid) = upper(?)")) {
            ps.setString(1, user);
            ps.setString(2, user);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next() || !"ACTIVE".equals(rs.getString(3))) {
                    throw new MXAccessException("access", "invaliduser", new Object[]{user});
                }
                if (checkPassword && (password == null || rs.getString(2) == null || !MessageDigest.isEqual(
                        password.getBytes(StandardCharsets.UTF_8), rs.getString(2).getBytes(StandardCharsets.UTF_8)))) {
                    throw new MXAccessException("access", "invaliduser", new Object[]{user});
                }
                return rs.getString(1);
            }
        } catch (SQLException e) {
            throw new MXApplicationException("system", "sql", new Object[]{e.getMessage()}, e);
        }
    }
}
