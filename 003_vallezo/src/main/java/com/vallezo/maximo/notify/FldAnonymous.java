package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.MboConstants;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.util.MXException;

/**
 * Implementation for anonymous settings
 */
public class FldAnonymous extends MboValueAdapter {
	
	public FldAnonymous()		
	{		
	}

	public FldAnonymous(MboValue mbv)
	{
		super(mbv);
	}

	@Override
	public void action()
            throws MXException, RemoteException
    {
		MboValue mv = getMboValue("ANONYMOUSUSER");
		boolean allowAnonymous = getMboValue().getBoolean();
		
		// the anonymous user is read only unless anonymous access is allowed,
		// in which case it becomes required
		if (!allowAnonymous) {			
			// The user is cleared before the flags change, so no user is left behind when
			// anonymous access is turned off.
			mv.setValueNull();
			mv.setFlag(MboConstants.READONLY, true);
			mv.setFlag(MboConstants.REQUIRED, false);
		}
		else {
			// The two flags are always set to opposite values, so the field is in exactly one of
			// its two states.
			mv.setFlag(MboConstants.READONLY, false);
			mv.setFlag(MboConstants.REQUIRED, true);
		}		
        super.action();
    }

}
