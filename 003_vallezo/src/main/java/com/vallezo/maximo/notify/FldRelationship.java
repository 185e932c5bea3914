/*
 * Ties a relationship field to maxrelationship rows whose child is this row's objectname and whose
 * parent is its PARENT, so only relationships between those two objects validate or appear in the
 * list.
 */
package com.vallezo.maximo.notify;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboValue;

public class FldRelationship extends MAXTableDomain
{

  public FldRelationship(MboValue mbv)
  {
    super(mbv);
    setRelationship("maxrelationship",
                    "name = :relationship and child = :objectname and parent = :parent"); //$NON-NLS-1$
    String[] target =
    {"relationship", "parent"}; //$NON-NLS-1$ //$NON-NLS-2$
    String[] source =
    {"name", "parent"}; //$NON-NLS-1$ //$NON-NLS-2$
    setKeyMap("maxrelationship", target, source); //$NON-NLS-1$
    setListCriteria("child = :objectname and parent = :parent");
  }

  public boolean hasList()
  {
    return true;
  }
}
