/*
 * Stand-in for the host's psdi.app.item.FldItemnum: an item number field, valid when an ITEM record has
 * that item number and the ITEM flag attribute named by the second argument (e.g. ROTATING) set; an item
 * picked from the list copies its ITEMNUM into the field. Not rebuilt: item sets, item status checks,
 * inventory and storeroom validation.
 */
package psdi.app.item;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboValue;

public class FldItemnum extends MAXTableDomain {
    public FldItemnum(MboValue mv, String flagAttribute) {
        super(mv);
        setRelationship("ITEM", "itemnum = :" + mv.getName() + " and " + flagAttribute + " = :yes");
        setListCriteria(flagAttribute + " = :yes");
        setKeyMap("ITEM", new String[]{mv.getName()}, new String[]{"ITEMNUM"});
    }
}
