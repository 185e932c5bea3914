/*
 * When the record is initialized, fills a display field from its PROFILES value by splitting it on
 * the pipe pattern and joining the parts with a comma and space. A null PROFILES leaves the field
 * untouched.
 */
package com.vallezo.maximo.notify.virtual;

import com.vallezo.maximo.notify.util.StringUtils;

import java.rmi.RemoteException;
import java.util.List;

import psdi.mbo.MboConstants;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.util.MXException;

public class FldProfileDisplay extends MboValueAdapter
{

	public FldProfileDisplay(MboValue mbv)
	{
		super(mbv);
	}
	
	@Override
	public void initValue() throws MXException, RemoteException
	{
		super.initValue();
		MboValue profilesValue = getMboValue("PROFILES");
		if(!profilesValue.isNull())
		{
			List<String> profileList = StringUtils.splitListByDelimiter(profilesValue.getString(), "\\|");
			
			String profileCsvList = StringUtils.join(profileList, ", ");
			
			// NOACCESSCHECK lets the value be set even when the field is read-only.
			getMboValue().setValue(profileCsvList, MboConstants.NOACCESSCHECK);
		}
	}

}
