/*
 * Stand-in for the host's MAXPROP business object: a system property. A value entered in DISPPROPVALUE (not
 * persistent) is saved as the property's global value (its MAXPROPGLOB maxpropvalue row, added when
 * missing). Not rebuilt: per-server values, encryption, the live refresh of the property cache (callers
 * reload cache MAXPROP, as the add-on does).
 */
package psdi.app.system;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

public class MaxProp extends Mbo {
    public MaxProp(MboSet ms) throws RemoteException {
        super(ms);
    }

    @Override
    protected void save() throws MXException, RemoteException {
        if (isModified("DISPPROPVALUE")) {
            MboSetRemote values = getMboSet("MAXPROPGLOB");
            MboRemote v = values.getMbo(0);
            if (v == null) {
                v = values.add();
                v.setValue("PROPNAME", getString("PROPNAME"));
            }
            v.setValue("DISPPROPVALUE", getString("DISPPROPVALUE"));
            ((MaxPropValue) v).handleEncryption();
        }
        super.save();
    }
}
