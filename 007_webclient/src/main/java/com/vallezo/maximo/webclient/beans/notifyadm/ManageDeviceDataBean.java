package com.vallezo.maximo.webclient.beans.notifyadm;

import com.vallezo.maximo.notify.push.PushQueueManager;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

/**
 * Device table of a notify record. It offers deletion, asset creation, instrumentation, log level,
 * and log or screenshot requests.
 */
public class ManageDeviceDataBean extends DataBean
{
	@Override
	protected MboSetRemote getMboSetRemote() throws MXException,
			RemoteException
	{
		// Each new set is limited to devices whose profiles list contains this notify record's
		// NOTIFYNUM.
		MboSetRemote set = super.getMboSetRemote();
		if(set != null)
		{
			// Profiles holds pipe-delimited numbers, so matching |N| keeps 12 from matching 123.
			// For example, NOTIFYNUM 12 gives '%|12|%', which matches '|3|12|' but not '|123|'.
			String notifynum = this.getParent().getMbo().getString("NOTIFYNUM");
			//Escape quotes so the value stays inside the SQL literal
			set.setWhere("profiles like '%|"+notifynum.replace("'", "''")+"|%'");
		}
		return set;
	}

	/**
	 * Rows are only marked for deletion and not saved here. The table then refreshes.
	 */
	public int deleteselected() throws RemoteException, MXException
	{
		MboSetRemote set = this.getMboSet();
		if (set != null && !set.isEmpty())
		{
			if (this.getSelection().size() > 0)
			{
				MboRemote mbo;
				for (mbo = set.moveFirst(); mbo != null; mbo = set.moveNext())
				{
					if (mbo.isSelected())
					{
						mbo.delete();
					}
				}
			}
			else
			{
				//Show alert messagebox if no record is selected for delete's submit
				this.creatingEvent.getWebClientSession().showMessageBox(this.creatingEvent, "informer", "noDeviceSelectedforDelete", null);
			}
		}		
		this.refreshTable();
		return 1;
	}
	
	/**
	 * Refuses when the device already has an ASSETID. Interactive sessions are asked first, then
	 * createassetform opens. With no current device, the dialog opens without checks.
	 */
	public int createasset() throws RemoteException, MXException
	{
		if (this.getMbo() != null)
		{
			if (!this.getMbo().isNull("ASSETID"))
			{
				throw new MXApplicationException("informer", "assetAlreadyExists");
			}
			UserInfo userInfo = this.getMbo().getUserInfo();
			if (userInfo.isInteractive())
			{
				// NULL throws the question and the method runs again with the answer. Any answer
				// other than cancel or no opens the dialog.
				int userInput = MXApplicationYesNoCancelException.getUserInput("informer.createasset()", MXServer.getMXServer(), userInfo);
				switch (userInput)
				{
				case MXApplicationYesNoCancelException.NULL: // not answered yet: ask the user
					throw new MXApplicationYesNoCancelException("informer.createasset()", "informer", "confirmAssetCreate");
				case MXApplicationYesNoCancelException.CANCEL: // cancel
					return 1;
				case MXApplicationYesNoCancelException.NO: // no
					return 1;
				default:
					break;
				}
			}
		}
		this.clientSession.loadDialog("createassetform");
		return 1;
	}

	/**
	 * Flags the checked rows, or the current row when none is checked, for instrumentation. Queues
	 * one push for each PUSHDEVICE registered to this notify record.
	 */
	public int reqinst() throws RemoteException, MXException
	{
		MboSetRemote set = this.getMboSet();
		boolean reqSent = false;
		if (set != null && !set.isEmpty())
		{
			if (this.getSelection().size() > 0)
			{
				MboRemote mbo;
				for (mbo = set.moveFirst(); mbo != null; mbo = set.moveNext())
				{
					if (mbo.isSelected())
					{
						//Set instrumentation flag 
						mbo.setValue("INSTRUMENTREQPENDING", true);
						//Queue the push if 1 or more devices exist
						MboSetRemote pushDeviceSet = mbo.getMboSet("PUSHDEVICE");
						for (MboRemote dev = pushDeviceSet.moveFirst(); dev != null; dev = pushDeviceSet.moveNext()) 
						{
							// Only push devices registered to this notify record are queued. The
							// comparison ignores case.
							if (dev.getString("PUSHREG.NOTIFY.NOTIFYNUM").equalsIgnoreCase(this.getParent().getMbo().getString("NOTIFYNUM"))) 
							{
								PushQueueManager.getInstance().addQueuedItem(dev.getUniqueIDValue(), PushQueueManager.PushType.INSTRUMENTATION);
								reqSent = true;
							}
						}
					}
				}
			}
			else
			{
				MboRemote mbo = this.getMbo();
				if (mbo != null)
				{
					//Set instrumentation flag 
					mbo.setValue("INSTRUMENTREQPENDING", true);
					//Queue the push if 1 or more devices exist
					MboSetRemote pushDeviceSet = mbo.getMboSet("PUSHDEVICE");
					for (MboRemote dev = pushDeviceSet.moveFirst(); dev != null; dev = pushDeviceSet.moveNext()) 
					{							
						if (dev.getString("PUSHREG.NOTIFY.NOTIFYNUM").equalsIgnoreCase(this.getParent().getMbo().getString("NOTIFYNUM"))) 
						{
							PushQueueManager.getInstance().addQueuedItem(dev.getUniqueIDValue(), PushQueueManager.PushType.INSTRUMENTATION);
							reqSent = true;
						}
					}
				}
			}
			// instRequestSent appears when at least one push was queued. Otherwise only the flag
			// is set, and instRequestQueued reports that.
			if(reqSent)
			{
				this.creatingEvent.getWebClientSession().showMessageBox(this.creatingEvent, "informer", "instRequestSent", null);
			}
			else
			{
				this.creatingEvent.getWebClientSession().showMessageBox(this.creatingEvent, "informer", "instRequestQueued", null);
			}

		}
		else
		{
			this.creatingEvent.getWebClientSession().showMessageBox(this.creatingEvent, "informer", "noDeviceSelectedForRefresh", null);
		}
		// refresh saves first, which stores the INSTRUMENTREQPENDING flags.
		this.refresh();
		return 1;
	}
	
    public int refresh() throws MXException, RemoteException
    {
    	// Saves before reset so unsaved edits are not discarded. Also reloads the log and sc
    	// tables, so the app must contain both.
    	this.save();
        this.getMboSet().reset();
        this.refreshTable();
        this.app.getDataBean("log").reloadTable();
        this.app.getDataBean("sc").reloadTable();
        return 1;
    }

	public int requestscreenshot() throws MXException, RemoteException
	{
		//Show the latest list of device's records available
    	this.refresh();

    	//Get the screenshot records of the current device record
    	DataBean logDataBean = this.app.getDataBean("sc");
    	MboSetRemote logSet = logDataBean.getMboSet();
    	// The original where is restored in finally, so the sc table keeps its filter even when
    	// the pending check throws.
    	String currentWhere = logSet.getWhere();
    	try
    	{
	    	logSet.setWhere("status = 'PENDING' and type = 'SCREENSHOT'");
	    	// The reset makes the new where take effect before isEmpty checks it.
	    	logSet.reset();
	    	//Show a warning message if a previous screenshot request is still pending
			if (!logSet.isEmpty())
			{
				throw new MXApplicationException("informer", "requestScreenshotPending");
			} 
			//Add a screenshot request to the records
	    	MboRemote logRequest = logSet.add();
	    	logRequest.setValue("STATUS", "PENDING");
	    	logRequest.setValue("TYPE", "SCREENSHOT");
	    	logRequest.setValue("REQUESTLOGDATE", MXServer.getMXServer().getDate());
	
	        this.refresh();
    	}
    	finally
    	{
    		logSet.setWhere(currentWhere);
    		logSet.reset();
    	}
    	
    	return 1;
	}

	public int requestlog() throws MXException, RemoteException
	{
		//Show the latest list of device's records available
    	this.refresh();

    	//Get the log records of the current device record
    	DataBean logDataBean = this.app.getDataBean("log");
    	MboSetRemote logSet = logDataBean.getMboSet();
    	String currentWhere = logSet.getWhere();
    	try
    	{
	    	logSet.setWhere("status = 'PENDING' and type = 'LOG'");
	    	// The reset makes the new where take effect before isEmpty checks it.
	    	logSet.reset();
	    	//Show a warning message if a previous log request is still pending
			if (!logSet.isEmpty())
			{
				throw new MXApplicationException("informer", "requestLogPending");
			} 
			//Add a log request to the log records
	    	MboRemote logRequest = logSet.add();
	    	logRequest.setValue("STATUS", "PENDING");
	    	logRequest.setValue("TYPE", "LOG");
	    	logRequest.setValue("REQUESTLOGDATE", MXServer.getMXServer().getDate());
	    	
	        this.refresh();
    	}
    	finally
    	{
    		logSet.setWhere(currentWhere);
    		logSet.reset();
    	}
    	
    	return 1;
	}

	public int applyloglevel() throws MXException, RemoteException
	{
		MboRemote device = this.getMbo();
		if(device != null)
		{
			//Unmark log fetched by regular poll.
			device.setValue("LOGFETCHEDBYPOLL", false);
			
			//Queue the push if 1 or more devices exist
			MboSetRemote pushDeviceSet = device.getMboSet("PUSHDEVICE");
			// With no push devices nothing is queued, but LOGFETCHEDBYPOLL is still cleared and
			// saved.
			if(!pushDeviceSet.isEmpty())
			{
				for (MboRemote pushDevice = pushDeviceSet.moveFirst(); pushDevice != null; pushDevice = pushDeviceSet.moveNext()) 
				{
					//Only device record matching the right Notify App will get a request sent
					if (pushDevice.getString("PUSHREG.NOTIFY.NOTIFYNUM").equalsIgnoreCase(this.getParent().getMbo().getString("NOTIFYNUM"))) 
					{
						PushQueueManager.getInstance().addQueuedItem(pushDevice.getUniqueIDValue(), PushQueueManager.PushType.LOG_LEVEL);
					}
				}
			}
			
			// Saves the cleared flag. The warning below is shown even when no device is current.
			this.save();
		}
		
		this.clientSession.addWarning(new MXApplicationException("informer", "logLevelApplied"));
		return 1;
	}

}
