/*
 * Stand-in for the host's psdi.util.MXApplicationYesNoCancelException: a yes/no/cancel question that a bean
 * or field class throws under an id. The UI session (psdi.webclient.system.session.WebClientSession) records
 * it; once the user answers, the same action runs again and getUserInput returns the answer for that id.
 * Answer values: NULL (-1) is "not answered yet", CANCEL 4 and NO 16, as the add-on's own switches spell
 * them out (ManageCatalogDataBean, ManageDeviceDataBean, FldWipe); YES is any value apart from those.
 * Not rebuilt: the host's dialog rendering of the question.
 */
package psdi.util;

import java.rmi.RemoteException;

import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.webclient.system.session.WebClientSession;

public class MXApplicationYesNoCancelException extends MXApplicationException {
    public static final int NULL = -1;
    public static final int CANCEL = 4;
    public static final int YES = 8;
    public static final int NO = 16;

    private final String id;

    public MXApplicationYesNoCancelException(String id, String group, String key) {
        this(id, group, key, null);
    }

    public MXApplicationYesNoCancelException(String id, String group, String key, Object[] params) {
        super(group, key, params);
        this.id = id;
    }

    /** The id the answer is recorded under. */
    public String getId() {
        return id;
    }

    /** The answer given in the UI session this thread acts for to the question with this id, else NULL. */
    public static int getUserInput(String id, MXServer mxs, UserInfo ui) throws MXException, RemoteException {
        WebClientSession wcs = WebClientSession.current();
        return wcs == null ? NULL : wcs.getUserInput(id);
    }
}
