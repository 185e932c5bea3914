/*
 * Background informer task that refreshes one ISNOTIFYUSER record, found by its unique id. It
 * opens the set as the system user, calls markForRefresh on the record if it exists, saves the set
 * and always cleans it up; remote and Maximo errors are logged, not propagated.
 */
package com.vallezo.maximo.notify;

import com.vallezo.maximo.notify.util.InformerThread;
import com.vallezo.maximo.notify.util.NotifyConstants;
import com.vallezo.maximo.notify.util.NotifyUtil;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXException;

public class UserNotificationRefresh extends InformerThread {
    long notifyUserId;

    public UserNotificationRefresh(long notifyUserId) {
        // The thread name includes the user id, so log lines can be traced to a user.
        super(UserNotificationRefresh.class.getSimpleName() + " User " + notifyUserId, NotifyConstants.INFORMER_LOGGER);
        this.notifyUserId = notifyUserId;
    }

    @Override
    protected void runInformerTask() {
        try {
            if ( logger.isDebugEnabled() )
                logger.debug("Queueing refresh for notify user Id " + notifyUserId  );
            MboSetRemote notifyUserSet = null;
            try {
                notifyUserSet = MXServer.getMXServer().getMboSet("ISNOTIFYUSER", MXServer.getMXServer().getSystemUserInfo());
                MboRemote notifyUserMbo = notifyUserSet.getMboForUniqueId(notifyUserId);
                if (notifyUserMbo != null) {
                    ((NotifyUserRemote) notifyUserMbo).markForRefresh();
                }
                // The save runs even when no record matched the id.
                notifyUserSet.save();
            } finally {
                NotifyUtil.closeAndCleanup( notifyUserSet );
            }
        } catch (RemoteException e) {
            logger.error(e);
        } catch (MXException e) {
            logger.error(e);
        }
    }
}
