/* Stand-in for the host's psdi.common.condition.CustomCondition: a condition computed by a class. */
package psdi.common.condition;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

public interface CustomCondition {
    boolean evaluateCondition(MboRemote mbo, Object param) throws MXException, RemoteException;
}
