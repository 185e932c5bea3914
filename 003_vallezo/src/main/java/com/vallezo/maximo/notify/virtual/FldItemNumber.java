package com.vallezo.maximo.notify.virtual;

import java.rmi.RemoteException;

import psdi.app.item.FldItemnum;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.util.MXException;

/**
this modification is taken from itemnum domain on maximo and customized to search for rotating item only
*/
public class FldItemNumber extends FldItemnum
{
	public FldItemNumber(MboValue mbv) throws MXException
	{
		// The list below also filters on rotating = 1, so only rotating items are offered.
		super(mbv, "ROTATING");
		
        String targetCols[] = { "itemnum" };
        String sourceCols[] = { "itemnum" };
        // A picked ITEM copies its itemnum into this field.
        setKeyMap("item", targetCols, sourceCols);
	}

	@Override
	public boolean hasList() {
		return true;
	}

	@Override
	public MboSetRemote getList() throws RemoteException, MXException {
		return getMboValue().getMbo().getMboSet("$item", "ITEM", "rotating = 1");
	}
	
}
