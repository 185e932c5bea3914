/* Stand-in for the host's psdi.app.appsetup.AppSetupServiceRemote: application setup queries. */
package psdi.app.appsetup;

import java.rmi.RemoteException;

import psdi.security.UserInfo;
import psdi.server.AppServiceRemote;
import psdi.util.MXException;

public interface AppSetupServiceRemote extends AppServiceRemote {
    String getMainTbname(String app, UserInfo ui) throws MXException, RemoteException;
}
