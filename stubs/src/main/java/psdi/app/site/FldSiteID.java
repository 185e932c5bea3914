/*
 * Stand-in for the host's psdi.app.site.FldSiteID: a site field, valid when a SITE record has that site id;
 * a site picked from the list copies its SITEID into the field. Not rebuilt: the host's check of the
 * user's authorised sites and of the organisation.
 */
package psdi.app.site;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboValue;

public class FldSiteID extends MAXTableDomain {
    public FldSiteID(MboValue mv) {
        super(mv);
        setRelationship("SITE", "siteid = :" + mv.getName());
        setKeyMap("SITE", new String[]{mv.getName()}, new String[]{"SITEID"});
    }
}
