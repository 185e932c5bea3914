/*
 * Field adapter that limits a user-id field to active MAXUSER records. getList supplies the lookup
 * set, and validate narrows that set to the typed id and rejects it when nothing matches.
 * smartFill applies partial input as a USERID query on the same list, and a row picked in the
 * lookup copies its USERID into the field.
 */
package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Implementation adapter
 */
public class FldAnonymousUser extends MboValueAdapter {
	
	public FldAnonymousUser()		
	{		
	}

	public FldAnonymousUser(MboValue mbv)
	{
		super(mbv);
	}
	
    public MboSetRemote getList()
            throws MXException, RemoteException
    {
    	// get MboSet of active users for anonymous reference
    	MboSetRemote set= getMboValue().getMbo().getMboSet("$anonuserlookup","MAXUSER", "status = 'ACTIVE'");
		// validate narrows the where clause of the set it gets from here, so the active-only
		// filter is set again and the set is reset before it is returned.
		set.setWhere("status = 'ACTIVE'");
		set.reset(); 	
    	
        return set;
    }

    /* 
     * (non-Javadoc)
     * @see psdi.mbo.MboValueAdapter#hasList()
     */
    @Override
    public boolean hasList()
    {
        return true;
    }
    
    /* 
     * (non-Javadoc)
     * @see psdi.mbo.MboValueAdapter#validate()
     */
    @Override
    public void validate()
            throws MXException, RemoteException
    {
        // A null value skips the lookup, so an empty field raises no error here.
        if(!getMboValue().isNull())
        {
            MboSetRemote set = getList();
            // Both conditions must hold: an id that exists but is not ACTIVE still fails with
            // invalidAnonUser.
            SqlFormat sqlf = new SqlFormat("status = 'ACTIVE' and userid = :1");
            sqlf.setObject(1, "MAXUSER", "USERID", getMboValue().getString());
            set.setWhere(sqlf.format());
            set.reset();
            if(set.isEmpty())
            {
                String params[] = { getMboValue().getString() };
                throw new MXApplicationException("informer", "invalidAnonUser", params);
            }
        }
    }

    /* 
     * (non-Javadoc)
     * @see psdi.mbo.MboValueAdapter#smartFill(java.lang.String, boolean)
     */
    @Override
    public MboSetRemote smartFill(String value, boolean exact) 
    		throws MXException, RemoteException {
        // For inexact input the active-user list is returned with a QBE on USERID, so the lookup
        // shows matching active users; exact input uses the default handling.
        if(!exact)
        {          
            MboSetRemote list = getList();
            list.setQbe("USERID", value);
            return list;
        } else
        {            
            return super.smartFill(value, exact);
        }
    }

    public String getLookupName()
            throws MXException, RemoteException
    {
        return "maxuser";
    }

    public void setValueFromLookup(MboRemote sourceMbo)
            throws MXException, RemoteException
    {
        // A null source row leaves the field unchanged.
        if(sourceMbo != null)
            getMboValue().setValue(sourceMbo.getString("USERID"));
    }
	
}
