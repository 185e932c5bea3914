package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Notification number field: the value must be present and must not contain a colon.
 */
public class FldNotifynum extends MboValueAdapter
{

  public FldNotifynum(MboValue mv)
  {
    super(mv);
  }

  @Override
  public void validate() throws RemoteException, MXException
  {
    // Base validation runs first, so its errors come before the null and colon checks.
    super.validate();
    
    //Ensure that there is some value the caller has provided
    if (getMboValue().isNull())
    {
      throw new MXApplicationException("informer", "notifyCannotBeNull");
    }
    
    //Ensure that there is no colon in the notification number
    if (getMboValue().getString().contains(":"))
    {
      throw new MXApplicationException("informer", "cannotContainColon");
    }
  }

}
