/*
 * A custom condition that holds only when the record's CERTIFICATE attribute has a value.
 */
package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.common.condition.CustomCondition;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

public class CertificateAvailableCondition implements CustomCondition {
	@Override
    public boolean evaluateCondition(MboRemote mbo, Object param) throws MXException, RemoteException {
        return !mbo.isNull("CERTIFICATE");
	}

    /**
     * Returns null instead of a SQL filter; neither method reads param.
     */
    public String toWhereClause(Object param, MboSetRemote mbo) throws MXException, RemoteException {
		return null;
	}

}
