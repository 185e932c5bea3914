/* Stand-in for the host's set of DOCINFO records (the class registered for DOCINFO): plain records (CustomMbo) of the docinfo table. */
package psdi.app.doclink;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.custapp.CustomMbo;
import psdi.util.MXException;

public class DocinfoSet extends MboSet implements DocinfoSetRemote {
    public DocinfoSet(MboServerInterface ms) throws RemoteException {
        super(ms);
    }

    @Override
    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
        return new CustomMbo(ms);
    }
}
