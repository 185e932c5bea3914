/*
 * Limits this multiselect list to users of the current notify profile, meaning isnotifyuser rows
 * whose notifyid equals the current record's unique id. It then leaves out every user already
 * present as RELATEDUSERID in the bean "1375850140566", written as a list of quoted literals
 * joined by commas.
 */
package com.vallezo.maximo.webclient.beans.notifyadm;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.beans.MultiselectDataBean;

/**
 * Handles excluding notify profile users when adding users from the notify profile.
 */
public class SelectUsersDataBean extends MultiselectDataBean {
  @Override
  public void initialize() throws RemoteException, MXException {
    super.initialize();

    DataBean users = this.clientSession.getDataBean("1375850140566");

    MboSetRemote userSet = users.getMboSet();
    // The id is a long, so it is joined into the SQL text directly, with no quoting.
    long id = this.clientSession.getCurrentApp().getDataBean().getUniqueIdValue();

    String where = "userid in (select userid from isnotifyuser where notifyid = " + id + ")";

    // With no related users the "not in" clause is skipped, because an empty "not in ()" list is
    // not valid SQL.
    if (!userSet.isEmpty()) {
      StringBuffer sb = new StringBuffer();
      for (MboRemote user = userSet.moveFirst(); user != null; user = userSet.moveNext()) {
        if (sb.length() > 0)
          sb.append(",");
        // Escape quotes so the user id stays a single SQL literal
        sb.append("'").append(user.getString("RELATEDUSERID").replace("'", "''")).append("'");
      }

      getMboSet().setWhere(where + " and userid not in (" + sb.toString() + ")");
    }
    else {
      getMboSet().setWhere(where);
    }
  }
}
