package com.vallezo.maximo.notify;

import com.vallezo.maximo.notify.util.NotifyConstants;

import java.rmi.RemoteException;
import java.text.SimpleDateFormat;

import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * Instances of this class are used to hold the results of post processing command execution.
 */
public class NotifyCommandLog extends Mbo {

	private static final long serialVersionUID = 2180949490149213718L;
	/**
	 * A single formatter is shared by every row; the pattern renders in the JVM default time zone.
	 */
	private static SimpleDateFormat df;
	
	static {
	 	// default to ISO format
		df = new SimpleDateFormat();
		df.applyPattern("yyyy-MM-dd HH:mm:ss");
	}
	
	/**
	 * Constructor.
	 * 
	 * @param ms
	 * @throws RemoteException
	 */
	public NotifyCommandLog(MboSet ms) throws RemoteException {
		super(ms);
	}
	
	/**
	 * This finds the main object against which notification was tested.
	 * @return The main object for which notification was tested.
	 * @throws RemoteException
	 * @throws MXException
	 */
	public MboRemote getMainObject() throws RemoteException, MXException {
		// The OBJECT relationship is opened per OBJECTNAME. RECORDID is the unique id of the row
		// in that object.
		MboSetRemote objectSet = this.getMboSet("OBJECT",this.getString("OBJECTNAME"));
		return objectSet.getMboForUniqueId(this.getLong("RECORDID"));
	}
	
	public void save() throws RemoteException, MXException {
		// A delete is turned into an undelete plus ACTIVE=false, so log rows stay in the table.
		if (this.toBeDeleted()) {
			// command logs cannot be deleted - mark inactive
			this.undelete();
			this.setValue("ACTIVE", false, MboConstants.NOACCESSCHECK);
		}
		super.save();
	}
	
	public void init() throws MXException {
		super.init();
		try {
			// ERRORTIMESTAMP is filled from ERRORDATE only while empty; existing text is never
			// overwritten.
			if (!this.isNull("ERRORDATE") && this.isNull("ERRORTIMESTAMP") ) {
				java.util.Date errorDate = this.getDate("ERRORDATE");
				String errorTimestamp;
				synchronized (df) {
					errorTimestamp = df.format(errorDate);
				}
				this.setValue("ERRORTIMESTAMP", errorTimestamp, MboConstants.NOACCESSCHECK);
			}
 		} catch (RemoteException e) {
 			NotifyConstants.INFORMER_LOGGER.error(e); 
 		}
	}

	public void add() throws MXException, RemoteException {
		super.add();
		try {
			// Any Throwable, including an Error, is logged, and the row is still added without
			// host or node.
			this.setValue("HOSTNAME", MXServer.getMXServer().getRegistryHostName());
			this.setValue("NODE", MXServer.getMXServer().getName());
		}
		catch (Throwable t) {
			NotifyConstants.INFORMER_LOGGER.warn("Error while setting the command log host and server name.", t);
		}
	}
}
