/*
 * Domain limiting the catalog's OBJECTNAME to names in MAXOBJECT; a chosen row's objectname is
 * copied back, and a lookup is always offered.
 */
package com.vallezo.maximo.notify;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboValue;

@SuppressWarnings("serial")
public class FldCatalogObjectName extends MAXTableDomain {

     public FldCatalogObjectName(MboValue mbv) {
        super(mbv);
        setRelationship("maxobject", "objectname = :objectname");

        String[] target = new String[1];
        target[0] = "objectname";

        String[] source = new String[1];
        source[0] = "objectname";

        setKeyMap("maxobject", target, source);
    }

    public boolean hasList() {
        return true;
    }

}
