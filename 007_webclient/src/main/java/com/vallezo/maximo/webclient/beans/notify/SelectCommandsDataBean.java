package com.vallezo.maximo.webclient.beans.notify;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.beans.MultiselectDataBean;

public class SelectCommandsDataBean extends MultiselectDataBean {

	/**
	 * Initializes this bean, leaving out the commands already in the command table.
	 * 
	 * @throws java.rmi.RemoteException
	 *             The exception that contains error found.
	 * @exception psdi.util.MXException
	 *                is thrown by the Base Services if any kind of process error
	 *                occurs
	 */
	public void initialize() throws RemoteException, MXException {
		super.initialize();
		DataBean commands = clientSession.getDataBean("command_table");
		MboSetRemote commandSet = commands.getMboSet();
		// With an empty command table no where clause is set, so neither the exclusion nor the
		// active filter applies.
		if (!commandSet.isEmpty()) {
				StringBuffer sb = new StringBuffer();
				for (MboRemote cmd = commandSet.moveFirst(); cmd != null; cmd = commandSet.moveNext()) {
					if (sb.length() > 0) {
						sb.append(",");
					}
					sb.append(cmd.getLong("notifycommandid"));
				}
				// Ids already in the table are excluded. For example, ids 3 and 7 give
				// "notifycommandid not in (3,7) and active = :yes".
				this.getMboSet().setWhere("notifycommandid not in (" + sb.toString() + ") and active = :yes");
		}		
	}

}
