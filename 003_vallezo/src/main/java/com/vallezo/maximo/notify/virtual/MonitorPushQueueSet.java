/*
 * Builds a one-row, non-persistent view of the push queue for monitoring. On init it reads the
 * total, active and error counts from the shared queue repository and copies them into one new
 * row. It also adds a warning message when the server reports admin mode. Rows are generic custom
 * non-persistent records, so attributes are set by name.
 */
package com.vallezo.maximo.notify.virtual;

import com.vallezo.maximo.notify.err.InformerSqlException;
import com.vallezo.maximo.notify.push.PushQueueRepo;
import com.vallezo.maximo.notify.push.QueueState;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.NonPersistentMboSet;
import psdi.mbo.custapp.NonPersistentCustomMbo;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 virtual mboset class used to monitor the push queue
  */
@SuppressWarnings("serial")
public class MonitorPushQueueSet extends NonPersistentMboSet
{
	private final PushQueueRepo pushQueueRepo = PushQueueRepo.INSTANCE;
	
	public MonitorPushQueueSet(MboServerInterface ms) throws RemoteException 
	{
		super(ms);
	}

	@Override
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException 
	{
		return new NonPersistentCustomMbo(ms);
	}
	
	@Override
	public void init() throws RemoteException, MXException 
	{
		super.init();
		
		QueueState data;
		try 
		{
			// Any failure here, checked or unchecked, is rethrown as InformerSqlException with the
			// original kept as its cause, and no row is added.
			data = pushQueueRepo.totalCounts();
		} 
		catch (Exception e) 
		{
			/* either a standard maximo exception or a runtime exception */
			throw new InformerSqlException(e.getMessage(), e);
		}
		MboRemote mbo = this.add();
		mbo.setValue("TOTALCOUNT", data.getCountTotal());
		mbo.setValue("ACTIVECOUNT", data.getCountActive());
		mbo.setValue("ERRORCOUNT", data.getCountError());
		
		/* warn when admin mode is on */
		if( MXServer.getMXServer().isAdminModeOn(true) )
		{
			String msg = MXServer.getMXServer()
				.getMaxMessageCache()
				.getMessage("informer","adminModeWarning")
				.toString();
			mbo.setValue("ADMINWARNING", msg);
		}
	}
	
}
