/*
 * Fills this field with the device name of the latest retrieval recorded for the row's user
 * notification, but only while retrieval tracking is on. initValue orders the tracking rows newest
 * first and reads DEVICE.NAME, through the DEVICE relationship, from the first of them. With
 * tracking off or no rows, the field keeps its initial value.
 */
package com.vallezo.maximo.notify;

import com.vallezo.maximo.notify.util.NotifyUtil;

import java.rmi.RemoteException;

import psdi.mbo.MboConstants;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.util.MXException;

public class FldTrackRetrievalDevice extends MboValueAdapter
{

  public FldTrackRetrievalDevice()
  {
  }

  public FldTrackRetrievalDevice(MboValue mbv)
  {
    super(mbv);
  }

  @Override
  public void initValue() throws MXException, RemoteException
  {
    super.initValue();

    if (NotifyUtil.isTrackingRetrieval())
    {
      MboSetRemote receiptSet = getMboValue().getMbo().getMboSet("$receipthistory",
                                                                 "ISRETRIEVALTRACKING",
                                                                 "usernotificationid = :usernotificationid");
      // Descending order makes index 0 the most recent retrieval, so the device shown is the
      // latest one used.
      receiptSet.setOrderBy("retrievaldate desc");
      receiptSet.setFlag(MboConstants.DISCARDABLE,
                         true);
      if (!receiptSet.isEmpty())
      {

        String deviceName = receiptSet.getMbo(0).getString("DEVICE.NAME");
        getMboValue().setValue(deviceName, MboConstants.NOACCESSCHECK);
      }
    }
  }
}
