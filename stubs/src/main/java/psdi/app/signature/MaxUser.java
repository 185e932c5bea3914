/*
 * Stand-in for the host's MAXUSER business object: a maxuser record whose internal status is its STATUS
 * translated through the MAXUSERSTATUS synonyms. Not rebuilt: the host's user application logic
 * (password rules, group and site authorisation, person sync).
 */
package psdi.app.signature;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class MaxUser extends Mbo implements MaxUserRemote {
    public MaxUser(MboSet ms) throws RemoteException {
        super(ms);
    }

    public String getInternalStatus() throws MXException, RemoteException {
        String status = getString("STATUS");
        try (Connection c = MXServer.getMXServer().getDBManager().newConnection();
             PreparedStatement ps = c.prepareStatement(
                     "select maxvalue from synonymdomain where domainid = 'MAXUSERSTATUS' and value = ?")) {
            ps.setString(1, status);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : status;
            }
        } catch (SQLException e) {
            throw new MXApplicationException("system", "sql", new Object[]{e.getMessage()}, e);
        }
    }

    public boolean isActive() throws MXException, RemoteException {
        return "ACTIVE".equals(getInternalStatus());
    }
}
