/*
 * Backs a workflow process name field with wfprocess, accepting only enabled, active processes.
 * The constructor also limits the list to processes on the main object of the current app's main
 * table. getList drops repeated names, and action clears CLAUSENAME when a process is chosen.
 */
package com.vallezo.maximo.notify;

import java.rmi.RemoteException;
import java.util.ArrayList;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.util.MXException;

public class FldProcessName extends MAXTableDomain
{

  public FldProcessName(MboValue mbv)
  {
    super(mbv);
    setRelationship("wfprocess",
                    "processname = :processname and enabled = :yes and active = :yes ");
    String[] target =
    {"processname"};
    String[] source =
    {"processname"};
    setKeyMap("wfprocess", target, source);

    setListCriteria("objectname = (select objectname from maxobject "
                    + "where mainobject = :yes and entityname = "
                    + "(select maintbname from maxapps where app = :app)) and enabled = :yes and active = :yes");
  }

  @Override
  public MboSetRemote getList() throws RemoteException, MXException
  {
    MboSetRemote list = super.getList();
    ArrayList<String> processes = new ArrayList<>();
    MboRemote item = null;
    // Keeps the first row for each PROCESSNAME and removes later ones; for example, names X, Y, X
    // leave X, Y.
    for(item = list.moveFirst(); item != null; item = list.moveNext())
    {
      String processName = item.getString("PROCESSNAME");
      if(processes.contains(processName))
      {
        list.remove();
      }
      else
      {
        processes.add(processName);
      }
    }
    return list;
  }

  public boolean hasList()
  {
    return true;
  }

  @Override
  public void action() throws RemoteException, MXException
  {
    super.action();
    if (!getMboValue().isNull())
    {
      // A clause from the earlier process may not fit the new one, so it is cleared; clearing the
      // process leaves the clause as it is.
      getMboValue("CLAUSENAME").setValueNull();
    }
  }
}
