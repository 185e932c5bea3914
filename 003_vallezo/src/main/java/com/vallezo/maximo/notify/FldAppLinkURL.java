/*
 * Fills this field when the record is initialised. It takes the URL that
 * NotifyUtil.getAppDownloadUrl returns for the NOTIFYNUM of the owning ISNOTIFY record.
 */
package com.vallezo.maximo.notify;

import com.vallezo.maximo.notify.util.NotifyConstants;
import com.vallezo.maximo.notify.util.NotifyUtil;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.util.MXException;

public class FldAppLinkURL extends MboValueAdapter {
	
	public FldAppLinkURL() {
		super();
	}

	public FldAppLinkURL(MboValue mbv) {
		super(mbv);
	}
	
	
	
	@Override
	public void initValue() throws RemoteException, MXException
	{
		super.initValue();
		MboRemote mbo = this.getMboValue().getMbo();
		if (mbo != null)
		{
			MboRemote owner = mbo.getOwner();
			try 
			{
				
				// If there is no owner, or the owner is not based on ISNOTIFY, the field keeps the
				// value set by super.initValue.
				if (owner != null && owner.isBasedOn("ISNOTIFY"))
				{
					String deployURL = NotifyUtil.getAppDownloadUrl(owner.getString("NOTIFYNUM"));
					this.getMboValue().setValue(deployURL);
				}
			}
			catch(Exception e)
			{
				// A failure in the lookup or in setValue is logged and not rethrown, so it does
				// not stop initialisation.
				NotifyConstants.INFORMER_LOGGER.error(e);
			}
		}
		
	}


}
