/*
 * Restricts a location field to operating locations, meaning those whose type appears in the
 * synonym domain under the OPERATING value. The lookup list and the validation both apply that
 * filter. Each also narrows to the record's site once SITEID holds a value, so the same location
 * code at another site is neither offered nor accepted.
 */
package com.vallezo.maximo.notify.virtual;

import java.rmi.RemoteException;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.util.MXException;

/**
 modification to location domain to list only operating locations
 */
public class FldLocation extends MAXTableDomain 
{
	public FldLocation(MboValue mbv)
	{
		super(mbv);
		setRelationship("LOCATIONS", "location=:location and type in (select value from synonymdomain where maxvalue='OPERATING')");

        String targetCols[] = {"location", "siteid"};
        String sourceCols[] = {"location", "siteid"};
        setKeyMap("locations", targetCols, sourceCols);
	}

	public boolean hasList()
	{
		return true;
	}

	
    /**
     * The criteria are rebuilt on every call, so a site entered after an earlier lookup takes
     * effect on the next one.
     */
    public MboSetRemote getList()
        throws RemoteException, MXException
    {
        if(!getMboValue().getMbo().isNull("SITEID"))
            setListCriteria("siteid = :siteid and type in (select value from synonymdomain where maxvalue='OPERATING')");
        else
            setListCriteria("type in (select value from synonymdomain where maxvalue='OPERATING')");
        return super.getList();
    }
     
    public void validate()
        throws RemoteException, MXException
    {
        if(getMboValue("SITEID").isNull())
            setRelationship("LOCATIONS", "location=:location and type in (select value from synonymdomain where maxvalue='OPERATING')");
        else
            setRelationship("LOCATIONS", "location=:location and siteid = :siteid and type in (select value from synonymdomain where maxvalue='OPERATING')");
        super.validate();
    }

	
}
