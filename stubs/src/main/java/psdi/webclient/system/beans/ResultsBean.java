/*
 * Stand-in for the host's psdi.webclient.system.beans.ResultsBean: the app's results list, over the app
 * bean's main set and current row (a row chosen in the list is the record the app shows). Not rebuilt:
 * the list tab's rendering (no renderer, no JSP) and paging.
 */
package psdi.webclient.system.beans;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

public class ResultsBean extends DataBean {
    /** Drops the list's filters and where clause, so that the next reset lists every record. */
    public void clearBean() {
        resetQbe();
        MboSetRemote s = boundSet();
        try {
            if (s != null) s.setWhere("");
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
        setCurrentRow(0);
    }

    public boolean isEmpty() throws MXException, RemoteException {
        MboSetRemote s = getMboSet();
        return s == null || s.isEmpty();
    }
}
