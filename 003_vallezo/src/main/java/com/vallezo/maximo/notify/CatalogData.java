package com.vallezo.maximo.notify;

import com.vallezo.maximo.notify.err.InformerSqlException;
import com.vallezo.maximo.notify.push.PushQueueManager;
import com.vallezo.maximo.notify.queue.DatabaseFunctionsKt;
import com.vallezo.maximo.notify.util.db.DataUtils;

import java.rmi.RemoteException;
import java.sql.SQLException;

import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * MBO Class for catalog data objects.
 */
public class CatalogData extends Mbo {

    /**
     * Default constructor.
     *
     * @param ms MboSet for catalog data objects.
     */
    public CatalogData(MboSet ms) throws RemoteException {
        super(ms);
    }
    
    /**
     * The custom save on the {@link CatalogData}.
     *
     * This class is responsible for incrementing sequence fields.
     */
    @Override
    public void save() throws RemoteException, MXException {
        // Only a changed HASH takes a new sequence number, sets the change date and queues pushes.
        // Other edits save without them.
        if (getMboValue("HASH").isModified()) {
            // increment the synchronization sequence number
            long newSequence = updateSequence();
            this.setValue("SEQUENCE", newSequence, MboConstants.NOACCESSCHECK);
            this.setValue("CHANGEDATE", MXServer.getMXServer().getDate());

            // Pushes are queued only for an initialized catalog whose notify has push
            // registrations.
            if (this.getBoolean("CATALOG.INITIALIZED")) {
                MboSetRemote pushRegSet = this.getMboSet("$pushregcheck", "ISPUSHREG", 
                        "notifyid = :catalog.notifyid");
                if (!pushRegSet.isEmpty()) {
                    // A partitioned main record can queue two items: one for its partition and one
                    // with a null partition.
                    if (!isNull("PARTITIONNAME")) {
                        PushQueueManager.getInstance().addQueuedItemForCatalog(-1L, getString("CATALOG.NOTIFY.NOTIFYNUM"), 
                                getString("CATALOG.CATALOG"), getString("PARTITIONNAME"), getString("LANGCODE"));
                    }
                    if (getBoolean("MAINRECORD")) {
                        PushQueueManager.getInstance().addQueuedItemForCatalog(-1L, getString("CATALOG.NOTIFY.NOTIFYNUM"), 
                                getString("CATALOG.CATALOG"), null, getString("LANGCODE"));
                    }
                }
            }
        }
        super.save();
    }
    
    /**
     * Gets the next value of the catalog data sequence.
     *
     * @return Returns the value of the next CatalogData sequence number when completed successfully.
     */
    private long updateSequence() throws RemoteException, MXException {
        try {
            // Takes the next value of the ISCATALOGDATASEQ database sequence on a system
            // connection. An SQLException is rethrown as InformerSqlException.
            return (Long) DataUtils.systemDbConn((conn, dbtype) -> DatabaseFunctionsKt.nextSequenceValue(conn, "ISCATALOGDATASEQ"));
        } catch (SQLException e) {
            throw new InformerSqlException("Failed to increment Catalog sequence number", e);
        }
    }
}
