/*
 * Binds CONDITIONNAME to CONDITION.CONDITIONNUM: validation expects a CONDITION row with that
 * number, and a lookup copies conditionnum back.
 */
package com.vallezo.maximo.notify;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboValue;

/**
 * Looks up condition names by condition number.
 */
public class FldConditionName extends MAXTableDomain {
    /**
     * Standard Constructor
     *
     * @param mbv MboValue
     */
    public FldConditionName(MboValue mbv) {
        super(mbv);
        this.setRelationship("CONDITION", "conditionnum = :conditionname");

        String[] lookupKeyFrom =
            new String[] {
            "conditionname"
    };
        String[] lookupKeyTo =
            new String[] {
            "conditionnum"
    };
        // The two arrays pair by position: the first source field is filled from the first target
        // field.
        setLookupKeyMapInOrder(lookupKeyFrom, lookupKeyTo);
    }

}
