/*
 * Stand-in for the host's generic record of an object without a class of its own (psdi.mbo.custapp.CustomMbo).
 * Added through a named relationship, it takes the owner's values for the "column = :attr" parts of the
 * relationship's where clause (as the host's own classes of such objects fill their keys, e.g. ASSETUSERCUST).
 * It is a StatefulMboRemote: changeStatus sets STATUS (and STATUSDATE when the object has it) to a value of
 * the synonym domain of its STATUS attribute; getValidStatusList lists that domain. Not rebuilt: the host's
 * status history tables and status-change rules per application.
 */
package psdi.mbo.custapp;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.mbo.RelationInfo;
import psdi.mbo.SqlFormat;
import psdi.mbo.StatefulMboRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class CustomMbo extends Mbo implements StatefulMboRemote {
    public CustomMbo(MboSet ms) throws RemoteException {
        super(ms);
    }

    private static final Pattern KEY = Pattern.compile("(?i)(?:^|\\band\\s+)(\\w+)\\s*=\\s*:(\\w+)");

    @Override
    public void add() throws MXException, RemoteException {
        super.add();
        MboRemote owner = getOwner();
        String rel = getThisMboSet().getRelationName();
        if (owner == null || rel == null) return;
        RelationInfo ri = owner.getThisMboSet().getMboSetInfo().getRelationInfo(rel);
        if (ri == null) return;
        Matcher m = KEY.matcher(ri.getSqlExpr().trim());
        while (m.find()) {
            if (getThisMboSet().getMboSetInfo().getMboValueInfo(m.group(1)) != null && isNull(m.group(1))) {
                setValue(m.group(1), owner.getString(m.group(2)), MboConstants.NOVALIDATION_AND_NOACCESSCHECK);
            }
        }
    }

    public void changeStatus(String status, Date date, String memo) throws MXException, RemoteException {
        MboSetRemote valid = getValidStatusList();
        boolean known = false;
        for (int i = 0; !known && valid.getMbo(i) != null; i++) known = status.equals(valid.getMbo(i).getString("VALUE"));
        if (!known) throw new MXApplicationException("system", "invalidstatus", new Object[]{status, getName()});
        setValue("STATUS", status, MboConstants.NOACCESSCHECK);
        if (getThisMboSet().getMboSetInfo().getMboValueInfo("STATUSDATE") != null) {
            setValue("STATUSDATE", date, MboConstants.NOACCESSCHECK);
        }
    }

    /** The synonymdomain rows (VALUE, DESCRIPTION, MAXVALUE) of the STATUS attribute's domain. */
    public MboSetRemote getValidStatusList() throws MXException, RemoteException {
        MboValueInfo status = getThisMboSet().getMboSetInfo().getMboValueInfo("STATUS");
        if (status == null) throw new MXApplicationException("system", "noattribute", new Object[]{"STATUS", getName()});
        SqlFormat sf = new SqlFormat("domainid = :1");
        sf.setObject(1, "ALN", status.getDomainId());
        return getMboSet("$validstatus", "SYNONYMDOMAIN", sf.format());
    }
}
