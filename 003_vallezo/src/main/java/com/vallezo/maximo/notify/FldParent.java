package com.vallezo.maximo.notify;

import com.vallezo.maximo.notify.util.NotifyConstants;

import java.rmi.RemoteException;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.util.MXException;

/**
 * Parent object field. Its list is limited to the object names of the other rows in the same set.
 */
public class FldParent extends MAXTableDomain {

  public FldParent(MboValue mbv) throws MXException {
    super(mbv);
    setRelationship("maxobject", "objectname = :parent"); //$NON-NLS-1$
    String[] target = {"parent"}; //$NON-NLS-1$
    String[] source = {"objectname"}; //$NON-NLS-1$
    setKeyMap("maxobject", target, source); //$NON-NLS-1$
    
    //restrict the list to the object names of the other objects in this set
    try {
      // The criteria are built here in the constructor, so they reflect the set as it stands when
      // this field object is created, and only while RELATIONSHIP is empty.
      if (getMboValue("RELATIONSHIP").isNull())
      {
        MboSetRemote thisMboSet = getMboValue().getMbo().getThisMboSet();
        if (!thisMboSet.isEmpty() == true)
        {  
          StringBuilder sb = new StringBuilder();
          int i = 0;
          for (MboRemote mbo = thisMboSet.getMbo(i); mbo != null; 
                  mbo = thisMboSet.getMbo(++i)) 
          {
            if (mbo != getMboValue().getMbo())
            {
              if (sb.length() == 0)
              {
                sb.append("'").append(mbo.getString("OBJECTNAME")).append("'");
              }
              else
              {
                sb.append(",'").append(mbo.getString("OBJECTNAME")).append("'");
              } 
            }
          }
          
          if (sb.length() > 0)
          {
            setListCriteria("objectname in (" + sb.toString() + ")");
          }
        }
      }
    } catch (RemoteException e) {
      NotifyConstants.INFORMER_LOGGER.error(e);
    } 
  }

  public boolean hasList() {
    return true;
  }

  @Override
  public void action() throws RemoteException, MXException {
    super.action();
    // Any parent change empties RELATIONSHIP, since a relationship is matched on its parent.
    // RELATIONSHIP gets flag REQUIRED only while a parent is set.
    getMboValue("RELATIONSHIP").setValueNull(MboConstants.NOACCESSCHECK); //$NON-NLS-1$
    if (!getMboValue().isNull()) {
      getMboValue("RELATIONSHIP").setFlag(MboConstants.READONLY, false); //$NON-NLS-1$
      getMboValue("RELATIONSHIP").setFlag(MboConstants.REQUIRED, true); //$NON-NLS-1$
    } else {
      // Disable edits to RELATIONSHIP field
      getMboValue("RELATIONSHIP").setFlag(MboConstants.READONLY, true); //$NON-NLS-1$
      getMboValue("RELATIONSHIP") //$NON-NLS-1$
              .setFlag(MboConstants.REQUIRED, false);
    }

  }

}
