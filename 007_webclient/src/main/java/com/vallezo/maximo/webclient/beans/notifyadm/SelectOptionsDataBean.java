/*
 * Gives a multi-select dialog that lists the notify options of the current record, leaving out the
 * options already present in another bean's set.
 */
package com.vallezo.maximo.webclient.beans.notifyadm;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.beans.MultiselectDataBean;

public class SelectOptionsDataBean extends MultiselectDataBean {
	@Override
	public void initialize() throws RemoteException, MXException {
		super.initialize();

		// The bean is looked up by this fixed id, and the rows of its set are the options to
		// exclude.
		DataBean options = clientSession.getDataBean("1375850146559"); //$NON-NLS-1$
		MboSetRemote optionSet = options.getMboSet();

		long id = clientSession.getCurrentApp().getDataBean().getUniqueIdValue();
		String where = "notifyid = " + id; //$NON-NLS-1$

		if (!optionSet.isEmpty()) {
			// exclude the options already present
			StringBuffer sb = new StringBuffer();
			for (MboRemote option = optionSet.moveFirst(); option != null; option = optionSet.moveNext()) {
				if (sb.length() > 0)
					sb.append(","); //$NON-NLS-1$
				// Each id is wrapped in quotes, so ids 5 and 9 give notifyoptionid not in
				// ('5','9').
				sb.append("'").append(option.getLong("NOTIFYOPTIONID")).append("'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			getMboSet().setWhere(where + " and notifyoptionid not in (" + sb.toString() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			// With no existing options, only the notifyid filter applies.
			getMboSet().setWhere(where);
		}
	}

}
