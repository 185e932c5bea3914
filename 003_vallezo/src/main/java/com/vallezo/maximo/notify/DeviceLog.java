package com.vallezo.maximo.notify;

import com.vallezo.maximo.notify.push.PushQueueManager;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXException;

public class DeviceLog extends Mbo {

    /**
	 * The invokes the parent class's contructor.<br/>
	 * Creates a new instance of DeviceLog.
	 * 
	 * @param ms  The MboSet that this object is created in.
	 * @throws RemoteException if anything happens in the network or server.
	 */
	public DeviceLog(MboSet ms) throws RemoteException {
		super(ms);
	}

	/* (non-Javadoc)
	 * @see psdi.mbo.Mbo#add()
	 */
	@Override
	public void add() throws MXException, RemoteException {
		super.add();
		// The request date is stamped when the log request is added.
		setValue("REQUESTLOGDATE", MXServer.getMXServer().getDate());
		MboRemote owner = getOwner();
		// DEVICEID is filled only when the owner is a device.
		if (owner != null && owner.isBasedOn("ISDEVICE")) {
			this.setValue("DEVICEID", owner.getUniqueIDValue());
		}
	}

	/* (non-Javadoc)
	 * @see psdi.mbo.Mbo#save()
	 */
	@Override
	protected void save() throws MXException, RemoteException {
		// Pushes are queued only on the first save of a new request.
		if (toBeAdded()) {
			MboRemote device = getMboSet("DEVICE").getMbo(0);
	    	MboSetRemote pushDeviceSet = device != null ? device.getMboSet("PUSHDEVICE") : null;

			// Runs only when the owner's owner is a notify group, whose number becomes this
			// request's PROFILES.
			if (getOwner() != null && getOwner().getOwner() != null && getOwner().getOwner().isBasedOn("ISNOTIFY")) {
				String profile = getOwner().getOwner().getString("NOTIFYNUM");
				this.setValue("PROFILES", profile);
		    	if (pushDeviceSet != null && !pushDeviceSet.isEmpty()) {
		    		PushDevice pushDevice = null;
		    		// Only registrations from that same group (case-insensitive) with a PENDING
		    		// request get a push. The TYPE value picks LOG or SCREENSHOT; any other type
		    		// queues nothing.
		    		while ((pushDevice = (PushDevice) pushDeviceSet.moveNext()) != null) {
		    			// Make sure that this device can receive a log push
		    			if (pushDevice.getString("PUSHREG.NOTIFY.NOTIFYNUM").equalsIgnoreCase(profile) && "PENDING".equals(getString("STATUS"))) {
		    				if ("LOG".equals(getString("TYPE"))) {
				    			PushQueueManager.getInstance().addQueuedItem(pushDevice.getUniqueIDValue(), PushQueueManager.PushType.LOG);
		    				} else if ("SCREENSHOT".equals(getString("TYPE"))) {
				    			PushQueueManager.getInstance().addQueuedItem(pushDevice.getUniqueIDValue(), PushQueueManager.PushType.SCREENSHOT);
		    				}
		    			}
		    		}
		    	}
			}
		}
		super.save();
	}
}
