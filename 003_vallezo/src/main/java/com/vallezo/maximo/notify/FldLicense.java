package com.vallezo.maximo.notify;

import com.vallezo.maximo.notify.util.License;
import com.vallezo.maximo.notify.util.LicenseManager;

import java.rmi.RemoteException;

import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Rejects any value whose license, as looked up by the license manager, is not valid; the
 * manager's reason text becomes the error message parameter.
 */
public class FldLicense extends MboValueAdapter
{

  public FldLicense(MboValue mv)
  {
    super(mv);
  }

  @Override
  public void validate() throws RemoteException, MXException
  {
    //Get the license value entered in the field
    String val = getMboValue().getString();

    //Retrieve the license details from the license manager
    License l = LicenseManager.INSTANCE.getLicense(val);

    if (!l.isValid())
    {
      //Throw an exception with the reason the license is invalid
      throw new MXApplicationException("informer", "invalidLicenseReason", new String[]{l.getInvalidReason()});
    }
  }

}
