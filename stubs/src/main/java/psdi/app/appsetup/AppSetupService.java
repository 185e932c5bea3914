/*
 * Stand-in for the host's application setup service (registered in maxservice as APPSETUP): an
 * application's main object from maxapps.maintbname. Not rebuilt: the rest of the host's application
 * designer services.
 */
package psdi.app.appsetup;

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

public class AppSetupService extends AppService implements AppSetupServiceRemote {
    public AppSetupService(MXServer mxs) throws RemoteException {
        super(mxs);
    }

    /** The main object of the application, or null when the application is unknown or has none. */
    public String getMainTbname(String app, UserInfo ui) throws MXException, RemoteException {
        try (Connection c = getMXServer().getDBManager().newConnection();
             PreparedStatement ps = c.prepareStatement("select maintbname from maxapps where upper(app) = upper(?)")) {
            ps.setString(1, app);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            throw new MXApplicationException("system", "sql", new Object[]{e.getMessage()}, e);
        }
    }
}
