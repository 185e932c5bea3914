/*
 * Stand-in for the host's MAXPROPVALUE business object: a system property's value. DISPPROPVALUE (not
 * persistent) is the value as entered; handleEncryption() stores it in PROPVALUE. Not rebuilt: the host
 * encrypts the value of encrypted properties here; the stand-in has none and stores it as entered.
 */
package psdi.app.system;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class MaxPropValue extends Mbo {
    public MaxPropValue(MboSet ms) throws RemoteException {
        super(ms);
    }

    public void handleEncryption() throws MXException, RemoteException {
        setValue("PROPVALUE", getString("DISPPROPVALUE"));
    }
}
