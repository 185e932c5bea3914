package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.MboConstants;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.util.MXException;

/**
 * PRELOAD field. PAGESIZE and PRELOADTHRESHOLD get their flags from this value, and are emptied
 * when it is true.
 */
public class FldPreload extends MboValueAdapter
{

  public FldPreload()
  {
  }

  public FldPreload(MboValue mbv)
  {
    super(mbv);
  }

  @Override
  public void action() throws RemoteException, MXException
  {
    super.action();
    setFlags();

    // With preload on, page size and threshold are emptied so earlier numbers are not saved with
    // the record.
    if (!getMboValue().isNull() && getMboValue().getBoolean())
    {
      //clear the values... do not save them!
      getMboValue("PAGESIZE").setValueNull();
      getMboValue("PRELOADTHRESHOLD").setValueNull();
    }
  }

  /**
   * Sets the flags of the PAGESIZE and PRELOADTHRESHOLD fields according to
   * the PRELOAD value.
   */
  private void setFlags() throws RemoteException, MXException
  {
    // A true state sets REQUIRED and clears READONLY on both fields; false does the reverse.
    final boolean state = getMboValue().getBoolean();

    //ensure appropriate flags are applied to the PAGESIZE field
    getMboValue("PAGESIZE").setFlag(MboConstants.READONLY, !state);
    getMboValue("PAGESIZE").setFlag(MboConstants.REQUIRED, state);

    //ensure appropriate flags are applied to the PRELOADTHRESHOLD field
    getMboValue("PRELOADTHRESHOLD").setFlag(MboConstants.READONLY, !state);
    getMboValue("PRELOADTHRESHOLD").setFlag(MboConstants.REQUIRED, state);
  }
}
