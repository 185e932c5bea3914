/* Stand-in for the host's set of COMMTEMPLATE records (the class registered for COMMTEMPLATE): builds CommTemplate. */
package psdi.common.commtmplt;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class CommTemplateSet extends MboSet {
    public CommTemplateSet(MboServerInterface ms) throws RemoteException {
        super(ms);
    }

    @Override
    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
        return new CommTemplate(ms);
    }
}
