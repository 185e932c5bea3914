/*
 * A timing record that stamps its start time, node, thread and host when it is added, and works
 * out elapsed times on save. When an entry stops and no other entry under the same parent is still
 * running, it also fills in the parent's total elapsed time.
 */
package com.vallezo.maximo.notify;

import com.vallezo.maximo.notify.util.NotifyUtil;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXException;

public class Tracking extends Mbo implements TrackingRemote {

	public Tracking(MboSet ms) throws RemoteException {
		super(ms);

	}

	@Override
	protected void save() throws MXException, RemoteException {

		// Runs only when both timestamps are present and ELAPSEDTIME is still empty, so it never
		// overwrites a value. The result is in milliseconds: a start of 1000 and a stop of 4500
		// give 3500.
		if (!isNull("STOPPED") && !isNull("STARTED") && isNull("ELAPSEDTIME")) {
			setValue("ELAPSEDTIME", getDate("STOPPED").getTime()
					- getDate("STARTED").getTime());
			MboSetRemote trackingSet = null;
			try {
				// Peers are the other entries under the same parent that have not stopped yet.
				trackingSet = getMboSet("$trackingpeers", "ISTRACKING",
						"parent = :parent and stopped is null and trackingid != :trackingid");
				if (trackingSet.isEmpty()) {
					MboSetRemote parentSet = getMboSet("$trackingparent",
							"ISTRACKING",
							"notifyrefreshqueueid = :parent and totalelapsed is null");
					if (!parentSet.isEmpty()) {
						MboRemote parent = parentSet.getMbo(0);
						// The parent's total runs from the parent's own start to this entry's
						// stop.
						parent.setValue("TOTALELAPSED",
								getDate("STOPPED").getTime()
										- parent.getDate("STARTED").getTime());
					} else {
						NotifyUtil.closeAndCleanup(parentSet);
					}
				}
			} finally {
				NotifyUtil.closeAndCleanup(trackingSet);
			}

		}
		if (!isNull("PUSHSENT") && !isNull("PUSHRECEIVED")) {
			long elapsed = getDate("PUSHRECEIVED").getTime()
					- getDate("PUSHSENT").getTime();
			// A receipt stamped earlier than the send gives zero, not a negative value.
			setValue("PUSHELAPSED", (elapsed > 0L) ? elapsed : 0L);
		}
		super.save();
	}

	@Override
	public void add() throws MXException, RemoteException {
		super.add();
		setValue("STARTED", MXServer.getMXServer().getDate());
		setValue("NODE", MXServer.getMXServer().getName());
		setValue("THREAD", Thread.currentThread().getName());
		String host = "Unknown";
		try {
			// If the host lookup fails for any reason, HOST stays Unknown.
			host = MXServer.getMXServer().getRegistryHostName();
		} catch (Throwable t) {
		}
		setValue("HOST", host);
	}
}
