/*
 * Stand-in for the host's variables service (registered in maxservice as MAXVARS): a variable's value from
 * the maxvars table, the row of the given site first, else the row without a site. Not rebuilt: the host's
 * organization-level variables and variable types.
 */
package psdi.server;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class MaxVarService extends AppService implements MaxVarServiceRemote {
    public MaxVarService(MXServer mxs) throws RemoteException {
        super(mxs);
    }

    public String getString(String var, String site) throws MXException, RemoteException {
        try (Connection c = getMXServer().getDBManager().newConnection();
             PreparedStatement ps = c.prepareStatement("select varvalue from maxvars where upper(varname) = upper(?)"
                     + " and (siteid = ? or siteid is null) order by siteid nulls last")) {
            ps.setString(1, var);
            ps.setString(2, site);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            throw new MXApplicationException("system", "sql", new Object[]{e.getMessage()}, e);
        }
    }
}
