/*
 * Fills this field with the latest retrieval date recorded for the row's user notification, but
 * only while retrieval tracking is on. initValue reads the notification's tracking rows newest
 * first and copies RETRIEVALDATE from the first of them. With tracking off or no rows, the field
 * keeps whatever super.initValue gave it.
 */
package com.vallezo.maximo.notify;

import com.vallezo.maximo.notify.util.NotifyUtil;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.MboConstants;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.util.MXException;

public class FldTrackRetrievalDate extends MboValueAdapter
{

  public FldTrackRetrievalDate()
  {
  }

  public FldTrackRetrievalDate(MboValue mbv)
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
      // Descending order puts the most recent retrieval at index 0, which is the row read below.
      receiptSet.setOrderBy("retrievaldate desc");
      receiptSet.setFlag(MboConstants.DISCARDABLE,
                         true);
      if (!receiptSet.isEmpty())
      {

        Date retrievaldate = receiptSet.getMbo(0).getDate("RETRIEVALDATE");
        getMboValue().setValue(retrievaldate, MboConstants.NOACCESSCHECK);
      }
    }
  }
}
