package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.util.MXException;

public class FldApplicationDeployActive extends MboValueAdapter {

	public FldApplicationDeployActive() {
		super();
	}

	public FldApplicationDeployActive(MboValue mbv) {
		super(mbv);
	}

	@Override 
	public void action()
	throws MXException, RemoteException {
		// Only switching ACTIVE on touches other rows. Switching it off leaves the rest of the set
		// alone.
		if (getMboValue().getBoolean()  ) {
			MboSetRemote set = getMboValue().getMbo().getThisMboSet();
			// A set with fewer than two loaded rows has no other row to deactivate.
			if (set.getMbo(0) != null && set.getMbo(1) != null )
			{	
				int i = 0;
				// The loop stops at the first index where getMbo returns null.
				for (MboRemote mbo = set.getMbo(i);mbo != null ;mbo = set.getMbo(i))
				{
					if (mbo.getUniqueIDValue() != this.getMboValue().getMbo().getUniqueIDValue() &&
						this.getMboValue("NOTIFYID").getLong() == mbo.getLong("NOTIFYID") &&
						this.getMboValue("NAME").getString().equals(mbo.getString("NAME")) && 
						this.getMboValue("TYPE").getString().equals(mbo.getString("TYPE"))
					)
					{
						// Other rows of the same notification with the same NAME and TYPE lose ACTIVE, so within this set
						// only this row stays active for that pair.
						mbo.setValue("ACTIVE", false, MboConstants.NOACTION);
					}
					++i;
				}
			}
		}
		super.action();
	}

	 
	
}
