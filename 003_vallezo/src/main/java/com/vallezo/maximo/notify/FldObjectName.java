/*
 * Backs an object-name field with a pick list drawn from maxobject, and keeps the row's PARENT,
 * RELATIONSHIP and OBJORDER fields in step with it. The constructor maps the field to maxobject by
 * objectname. initValue locks the parent fields while the value is empty. action resets their
 * flags and values whenever the name or the ISMAIN state changes. getList narrows the choices
 * using the object names already chosen in the other rows of the same set.
 */
package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.util.MXException;

public class FldObjectName extends MAXTableDomain
{

  public FldObjectName(MboValue mbv)
  {
    super(mbv);
    setRelationship("maxobject", "objectname = :objectname"); //$NON-NLS-1$
    String[] target =
    {"objectname"}; //$NON-NLS-1$
    String[] source =
    {"objectname"}; //$NON-NLS-1$
    setKeyMap("maxobject", target, source); //$NON-NLS-1$
  }

  public boolean hasList()
  {
    return true;
  }

  @Override
  public void initValue() throws RemoteException, MXException
  {

    super.initValue();

    // A blank row has no object yet, so PARENT and RELATIONSHIP start read-only; action unlocks
    // them once a name is set.
    if (getMboValue().isNull())
    {
      // Disable edits to PARENT and RELATIONSHIP fields
      getMboValue("PARENT").setFlag(MboConstants.READONLY, true); //$NON-NLS-1$
      getMboValue("RELATIONSHIP") //$NON-NLS-1$
              .setFlag(MboConstants.READONLY, true);
    }

  }

  @Override
  public void action() throws RemoteException, MXException
  {
    super.action();
    // When ISMAIN is true the row needs no parent link, so PARENT and RELATIONSHIP are locked and
    // made optional so that saving does not demand them, and OBJORDER is locked as well.
    if (getMboValue("ISMAIN").getBoolean()) //$NON-NLS-1$
    {
      // Disable edits to PARENT and RELATIONSHIP fields
      getMboValue("PARENT").setFlag(MboConstants.READONLY, true); //$NON-NLS-1$
      getMboValue("RELATIONSHIP") //$NON-NLS-1$
              .setFlag(MboConstants.READONLY, true);
      // disable editing of OBJORDER
      getMboValue("OBJORDER").setFlag(MboConstants.READONLY, true); //$NON-NLS-1$

      getMboValue("PARENT").setFlag(MboConstants.REQUIRED, false); //$NON-NLS-1$
      getMboValue("RELATIONSHIP") //$NON-NLS-1$
              .setFlag(MboConstants.REQUIRED, false);
    }
    else if (!getMboValue().isNull())
    {
      // enable editing of parent
      getMboValue("PARENT").setFlag(MboConstants.READONLY, false); //$NON-NLS-1$
      // A non-main object must name its parent, so PARENT becomes editable and required; the
      // RELATIONSHIP flags are left to FldParent.action, which sets them when a parent is chosen.
      getMboValue("PARENT").setFlag(MboConstants.REQUIRED, true); //$NON-NLS-1$
      // if the object name was modified then blank out relationship
      if (getMboValue().isModified())
      {
        // A relationship picked for the old object may not apply to the new one, so it is emptied;
        // an unchanged name keeps it.
        getMboValue("RELATIONSHIP") //$NON-NLS-1$
                .setValueNull(MboConstants.NOACCESSCHECK);
      }
    }
    else
    {
      // clear parent and relationship
      getMboValue("PARENT").setValueNull(MboConstants.NOACCESSCHECK); //$NON-NLS-1$
      // With no object name, any parent and relationship no longer apply, so both are emptied
      // first and then locked and made optional.
      getMboValue("RELATIONSHIP") //$NON-NLS-1$
              .setValueNull(MboConstants.NOACCESSCHECK);

      // Disable edits to PARENT and RELATIONSHIP fields
      getMboValue("PARENT").setFlag(MboConstants.READONLY, true); //$NON-NLS-1$
      getMboValue("RELATIONSHIP") //$NON-NLS-1$
              .setFlag(MboConstants.READONLY, true);
      getMboValue("PARENT").setFlag(MboConstants.REQUIRED, false); //$NON-NLS-1$
      getMboValue("RELATIONSHIP") //$NON-NLS-1$
              .setFlag(MboConstants.REQUIRED, false);
    }

  }

  @Override
  public MboSetRemote getList() throws RemoteException, MXException
  {
    // Gathers the OBJECTNAME of every other row in this set into a quoted, comma-separated list.
    // The current row is skipped by reference identity, and the loop stops when getMbo returns
    // null past the last index.
    MboSetRemote thisMboSet = getMboValue().getMbo().getThisMboSet();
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

    // With no other rows, the only choice offered is the main table of the owner's APP. Otherwise
    // the list holds the maxrelationship children of any object already in the set; for example,
    // rows A and B give parent in ('A','B').
    if (sb.length() == 0) 
    {
      setListCriteria("entityname = (select maintbname from maxapps where app = '"
              + getMboValue().getMbo().getOwner().getString("APP") + "')");
    } 
    else 
    {
      setListCriteria("objectname in (select child from maxrelationship where parent in ("
              + sb.toString() + "))");
    }

    // The criteria are rebuilt on every call before super.getList runs, so the list reflects the
    // rows as they are now.
    return super.getList();
  }

}
