/*
 * Rejects setting this yes/no attribute to true unless the record's USERID belongs to a security
 * group with READ on the record's NOTIFY.APP application. Access also counts when it comes through
 * a top-level integration object built on that application's main table.
 */
package com.vallezo.maximo.notify;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

@SuppressWarnings("all")
public class FldNotifyUserActive extends MboValueAdapter {

    public FldNotifyUserActive() {
    }

    public FldNotifyUserActive(MboValue mbv) {
        super(mbv);
    }

    /**
     * The check only runs when the flag is true and USERID is set, so clearing the flag never
     * fails.
     */
    @Override
    public void validate() throws MXException, RemoteException {
        // find the user
        if (getMboValue().getBoolean() && (!getMboValue("USERID").isNull())) {
            // escape quotes, the app name is placed inside SQL string literals
            String app = getMboValue().getMbo().getString("NOTIFY.APP").replace("'", "''");

            // The where clause matches users whose groups have READ on the application or an app
            // whose originalapp is it, or on an integration object (parentobjid null) over its
            // main table.
            MboSetRemote set = getMboValue().getMbo().getMboSet("$userlist", "MAXUSER",
                    "userid IN (" + "    SELECT userid FROM groupuser WHERE groupname IN ("
                            + "        SELECT groupname FROM applicationauth WHERE app IN ("
                            + "            SELECT app FROM maxapps WHERE app = '"
                            + app
                            + "' OR originalapp = '"
                            + app
                            + "'" + "        )"
                            + "        AND optionname = 'READ'"
                            + "    )"
                            + " OR groupname IN ("
                            + "        SELECT groupname FROM applicationauth WHERE app IN ("
                            + "            SELECT intobjectname FROM MAXINTOBJDETAIL WHERE objectname IN"
                            + "                (SELECT maintbname FROM maxapps WHERE app = '"
                            + app
                            + "' OR originalapp = '"
                            + app
                            + "')"
                            + "                AND parentobjid IS null "
                            + "        )"
                            + "         AND optionname = 'READ'"
                            + "    )"
                            + " ) ");
            set.reset();
            // This narrows the group-qualified list to this USERID, so an empty set means the user
            // lacks READ access.
            set.setQbe("userid", "=" + getMboValue("USERID").getString());

            if (set.isEmpty()) {
                // The message arguments are the user ID and the unescaped application name, in
                // that order.
                String[] args = {
                        getMboValue("USERID").getString(),
                        getMboValue().getMbo().getString("NOTIFY.APP")
                };
                throw new MXApplicationException("informer", "invalidActiveUser", args);
            }
        }
    }
}
