/*
 * Maximo business object for one user notification, linking a notification (NOTIFYID) to a target
 * record (OBJECTNAME, RECORDID). Deleting is normally soft: save() undoes the delete, sets ACTIVE
 * false and keeps the row, unless DIRECTDELETE is set or the owning ISNOTIFYUSER record is itself
 * being deleted. Adding the record, or changing any persistent attribute other than DATEVIEWED,
 * draws a new SEQUENCE from a database sequence. Adding or updating also copies the title from
 * NotifyUtil into PERSISTENTTITLE. The class also enqueues re-evaluation jobs, queues push items
 * for each push device, and holds the delete transactable used by DeleteTransactableOwner.
 */
package com.vallezo.maximo.notify;

import com.vallezo.maximo.notify.push.PushQueueManager;
import com.vallezo.maximo.notify.queue.DatabaseFunctionsKt;
import com.vallezo.maximo.notify.queue.notification.JobSpecNotificationEval;
import com.vallezo.maximo.notify.queue.notification.NotificationJobManager;
import com.vallezo.maximo.notify.util.InformerTracking;
import com.vallezo.maximo.notify.util.MboSetIterator;
import com.vallezo.maximo.notify.util.NotifyConstants;
import com.vallezo.maximo.notify.util.NotifyUtil;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.Enumeration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.security.ConnectionKey;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;

public class UserNotification extends Mbo implements UserNotificationRemote,
        DeleteTransactableOwner<UserNotificationDeleteTransactable>    {

    public static final long serialVersionUID = 2180949490149213718L;
    /**
     * Set and read through the DeleteTransactableOwner methods; null until set.
     */
    private UserNotificationDeleteTransactable deleteTransactable;

    private static MXLogger logger = NotifyConstants.INFORMER_LOGGER;
    /**
     * Shared job manager singleton; markForRefresh enqueues evaluation jobs on it.
     */
    private final NotificationJobManager notificationJobManager = NotificationJobManager.INSTANCE;

    public UserNotification(MboSet ms) throws RemoteException {
        super(ms);
    }

    /**
     * Opens a set over the object type named in OBJECTNAME and looks up the target record by
     * RECORDID, used as that set's unique id.
     */
    public MboRemote getMainObject() throws RemoteException, MXException
    {
        MboSetRemote objectSet = getMboSet( "$object", getString("OBJECTNAME") );
        return objectSet.getMboForUniqueId(getLong("RECORDID"));
    }

    /**
     * The base delete marks the record first. Only a real delete notifies the delete transactable
     * and marks the ISFILEFRAGMENT rows with this usernotificationid for deletion; a soft delete
     * is reversed later in save().
     */
    public void delete(long accessModifier) throws MXException, RemoteException
    {
        super.delete( accessModifier );
        if ( shouldDeleteForReal()) {
            DeleteTransactable.onDelete( this );
            MboSetRemote fileFragmentSet = getMboSet("$filefragment", "ISFILEFRAGMENT", "usernotificationid = :usernotificationid" );
            fileFragmentSet.deleteAll();
        }
    }

    /**
     * Mirrors delete(): the transactable hook and the file fragment undelete run only for a real
     * delete. When save() calls this for a soft delete, that branch is skipped.
     */
    public void undelete() throws MXException, RemoteException
    {
        super.undelete();
        if ( shouldDeleteForReal() )
        {
            DeleteTransactable.onUndelete(this);
            MboSetRemote fileFragmentSet = getMboSet( "$filefragment", "ISFILEFRAGMENT", "usernotificationid = :usernotificationid" );
            fileFragmentSet.undeleteAll();
        }
    }

    /**
     * Exactly one branch runs, chosen by the record's state (delete, update, add), before the base
     * save writes the row.
     */
    public void save() throws RemoteException, MXException
    {
       if (toBeDeleted())
        {
            if ( !shouldDeleteForReal() )
            {
                // Soft delete: the row stays, now inactive, with a new SEQUENCE, so it is saved as
                // an update and not removed.
                undelete();
                setValue("ACTIVE", false, MboConstants.NOACCESSCHECK);
                updateSequence();
            }
        }
        else if (toBeUpdated() )
        {
            // updateDateOnly becomes true only when DATEVIEWED changed, and the loop clears it
            // again if any other persistent attribute changed. For example, changing only
            // DATEVIEWED keeps SEQUENCE; changing DATEVIEWED and ACTIVE advances it. If DATEVIEWED
            // is unchanged, the flag stays false and the sequence always advances.
            boolean updateDateOnly = false;
            String title;

            // if only updating DATEVIEWED, don't bother updating sequence
            if (getMboValue("DATEVIEWED").isModified())
            {
                updateDateOnly = true;
            }
            MboSetInfo msi = getThisMboSet().getMboSetInfo();
            Enumeration<MboValueInfo> msis = msi.getMboValuesInfo();
            while (msis.hasMoreElements())
            {
                MboValueInfo mvi = (MboValueInfo) msis.nextElement();
                // if we have modified anything in the user notification other than the date last seen then update
                // the sequence number.
                if (!mvi.getName().equalsIgnoreCase("DATEVIEWED") && getMboValue(mvi.getName()).isModified() && mvi.isPersistent())
                {
                    updateDateOnly = false;
                    break;
                }
            }
            if (!updateDateOnly)
            {
                updateSequence();
            }
            // The title is refreshed on every update, including date-only ones; a null title
            // leaves PERSISTENTTITLE unchanged.
            title = getTitle();
            if ( title != null) {
                setValue( "PERSISTENTTITLE", title );
            }
        }
        else if ( toBeAdded() ) {
            String title;
            title = getTitle();
            if ( title != null) {
                setValue( "PERSISTENTTITLE", title  );
            }
        }
        super.save();
    }

    // determines whether this is just a flag, or whether this Mbo should really be deleted.
    private boolean shouldDeleteForReal() throws MXException, RemoteException {
        // True when DIRECTDELETE is set, or when the owner is an ISNOTIFYUSER record that is
        // itself marked for deletion, so notifications are removed together with their user.
        return getBoolean( "DIRECTDELETE" ) ||
                ( getOwner() != null && getOwner().isBasedOn( "ISNOTIFYUSER" ) && getOwner().toBeDeleted() ); 
    }

    public void add() throws RemoteException, MXException
    {
        super.add();
        // A new record gets its first SEQUENCE value as soon as it is created.
        updateSequence();
    }

    /**
     * Gets a connection keyed to this record's user, reads the next ISUSERNOTIFICATIONSEQ value
     * and writes it to SEQUENCE without access checks. The finally block frees the connection even
     * if the read fails.
     */
    private void updateSequence() throws RemoteException, MXException
    {
        ConnectionKey key = new ConnectionKey(getUserInfo());
        Connection c = MXServer.getMXServer().getDBManager().
            getConnection(key);

        try
        {
            setValue("SEQUENCE", DatabaseFunctionsKt.nextSequenceValue(c, "ISUSERNOTIFICATIONSEQ"), MboConstants.NOACCESSCHECK);
        }
        finally
        {
            if ( key != null ) {
                MXServer.getMXServer().getDBManager().freeConnection(key);
            }
        }
    }

    public void init() throws MXException
    {
        super.init();
        // Existing records make LASTUPDATE, OBJECTNAME, APP, USERID and TITLE read-only; new
        // records leave them editable so they can be filled in.
        if ( !this.toBeAdded() )
        {
            String[] readonlyFields = new String[]{
                    "LASTUPDATE",
                    "OBJECTNAME",
                    "APP",
                    "USERID",
                    "TITLE"
            };
            this.setFieldFlag(readonlyFields, MboConstants.READONLY, true);
        }
    }

    public void markForRefresh( long refreshQueueId ) throws RemoteException, MXException {
        long notifyId = getLong("NOTIFYID");
        long recordId =getLong("RECORDID");
        // Enqueues an evaluation job for this NOTIFYID and RECORDID. Tracking is recorded only
        // when enqueue returns a job id; a null result records nothing.
        Long newJobId = notificationJobManager.enqueue(new JobSpecNotificationEval(notifyId, recordId));
        if ( newJobId != null ) {
            InformerTracking.notificationAdd(this, newJobId, refreshQueueId, notifyId, recordId);
        }
    }

    public void sendPushMessage() throws RemoteException, MXException {
        // Passes -1 as the queue id when the caller has none.
        sendPushMessage( -1 );
    }

    public void sendPushMessage( long queueid ) throws RemoteException, MXException {
        // Returns without queuing anything when the NOTIFY relationship gives no NOTIFYNUM.
        // Otherwise it queues one push item per PUSHDEVICE record, keyed by the device's unique id
        // and the notify number.
        if ( isNull( "NOTIFY.NOTIFYNUM" ))
            return;
        String notifyNum = getString( "NOTIFY.NOTIFYNUM" );
        MboSetIterator pushDeviceItr = new MboSetIterator( getMboSet( "PUSHDEVICE" ));
        for ( MboRemote device = pushDeviceItr.moveFirst(); device != null; device = pushDeviceItr.moveNext() ) {
            PushQueueManager.getInstance().addQueuedItemForNotification(device.getUniqueIDValue(), notifyNum);
        }
    }

    private String getTitle() throws MXException {
        return NotifyUtil.getTitle( this );
    }

    @Override
    public void setDeleteTransactable(@Nullable UserNotificationDeleteTransactable transactable) {
        deleteTransactable = transactable;
    }

    @Override
    @Nullable
    public UserNotificationDeleteTransactable getDeleteTransactable() {
        return deleteTransactable;
    }

    @NotNull @Override
    public UserNotificationDeleteTransactable newDeleteTransactable() {
        // Each call builds a fresh transactable bound to this record.
        return new UserNotificationDeleteTransactable( this );
    }
}
