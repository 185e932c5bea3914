package com.vallezo.maximo.notify;

import com.vallezo.maximo.notify.queue.catalog.EvalContext;
import com.vallezo.maximo.notify.queue.catalog.JobConfig;
import com.vallezo.maximo.notify.queue.catalog.JobInit;
import com.vallezo.maximo.notify.queue.catalog.JobPreload;
import com.vallezo.maximo.notify.queue.catalog.JobReconcile;
import com.vallezo.maximo.notify.util.MboSetIterator;
import com.vallezo.maximo.notify.util.MboUtil;
import com.vallezo.maximo.notify.util.NotifyConstants;
import com.vallezo.maximo.notify.util.NotifyUtil;

import java.rmi.RemoteException;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;

/**
 * MBO class for catalog objects.
 */
@SuppressWarnings("unused")
public class Catalog extends Mbo implements CatalogRemote, DeleteTransactableOwner<CatalogDeleteTransactable> {

    /**
     * Pending post-delete work for this catalog. It is null until setDeleteTransactable is called.
     */
    private CatalogDeleteTransactable deleteTransactable;
    
    /**
     * Serial version UID.
     *
     * @note This is important for version compatibility!
     */
    protected static final long serialVersionUID = -1566544333245158493L;

    /**
     * The logger for catalog.
     */
    public static final MXLogger LOGGER = NotifyConstants.INFORMER_LOGGER;
    
    /**
     * PARTITIONTYPE stores these names as text, so renaming a constant no longer matches saved
     * rows.
     */
    public enum PartitionType {
        UNPARTITIONED,
        PARTITIONED,
        BOTH
    }
    
    /**
     * STRATEGY stores these names as text. isEventStrategy parses them with valueOf, so renaming a
     * constant breaks saved rows.
     */
    public enum Strategy {
        EVENT,
        MONITORING
    }
    
    /**
     * When false, modify() stops copying preload settings to child catalogs. Set it through
     * childUpdating.
     */
    private boolean doChildUpdating = true;
    
    /**
     * Default constructor.
     *
     * @param ms The MBO set.
     *
     * @throws RemoteException Thrown if a communications or other unanticipated remote error occurs.
     */
    public Catalog(MboSet ms) throws RemoteException {
        super(ms);
    }

    /**
     * Add a new object. This will set the notify id and defaults, copying the parent's values should the catalog be a child.
     */
    @Override
    public void add() throws RemoteException, MXException {
        super.add();
        Object owner = getOwner();
        // Only a notify or a catalog owner is accepted. No owner, or any other owner, falls
        // through to catalogRequiresNotify.
        if (owner != null && (owner instanceof MboRemote && ((MboRemote)owner).isBasedOn("ISNOTIFY") || 
                (((MboRemote)owner).isBasedOn("ISCATALOG")))) {
            MboRemote mboOwner = (MboRemote)owner;
            if (mboOwner.isBasedOn("ISCATALOG")) {
                // A child copies saved values from its parent, so the parent must be saved first.
                if (mboOwner.toBeAdded()) {
                    throw new MXApplicationException("informer", "mustSaveBeforeMultiWhere");
                }
                // A properties catalog cannot have child catalogs.
                if ("ISPROPERTIES".equals(mboOwner.getString("CATALOG"))) {
                    throw new MXApplicationException("informer", "noPropMultiWhere");
                }
                setValue("NOTIFYID", mboOwner.getLong("NOTIFYID"));
                setValue("ISCHILD", true);
                setValue("PARENT", mboOwner.getString("CATALOG"));
                setValue("OBJECTNAME", mboOwner.getString("OBJECTNAME"));
                if (mboOwner.getBoolean("PRELOAD")) {
                    setValue("PRELOAD", mboOwner.getBoolean("PRELOAD"));
                    setValue("PAGESIZE", mboOwner.getInt("PAGESIZE"));
                    setValue("PRELOADTHRESHOLD", mboOwner.getInt("PRELOADTHRESHOLD"));
                }
                setValue("DESCRIPTION", mboOwner.getString("DESCRIPTION"));
            } else if (mboOwner.isBasedOn("ISNOTIFY")) {
                // Catalogs cannot be added to a notify while it is active. init() also makes
                // catalogs read-only in that state.
                if (mboOwner.getBoolean("ACTIVE")) {
                    throw new MXApplicationException("informer", "cannotAddWhileActive");
                }
                setValue("NOTIFYID", mboOwner.getUniqueIDValue());
            }
            // A child keeps the preload settings it took from its parent.
            if (!mboOwner.isBasedOn("ISCATALOG")) {
                setValue("PRELOAD", true);
                setValue("PRELOADTHRESHOLD", 1000);
                setValue("PAGESIZE", 250);
            }
            setValue("PARTITIONTYPE", PartitionType.UNPARTITIONED.toString());
            setValue("STRATEGY", Strategy.EVENT.toString());
            // Marks the owner as changed so the new catalog is treated as an edit to it.
            getOwner().setModified(true);
        } else {
            throw new MXApplicationException("informer", "catalogRequiresNotify");
        }
    }

    /**
     * Defines constraints on the field level.
     */
    @Override
    public void init() throws MXException {
        super.init();
        // The identity fields are required on a new record and become read-only once it is saved.
        if (!toBeAdded()) {
            String[] readOnlyFields = new String[] { "CATALOG", "OBJECTNAME", "PREFIX" };
            super.setFieldFlag(readOnlyFields, MboConstants.READONLY, true);
        } else {
            String[] requiredOnlyFields = new String[] { "CATALOG", "OBJECTNAME" };
            super.setFieldFlag(requiredOnlyFields, MboConstants.REQUIRED, true);
        }

        try {
            // A null PRELOAD counts as off. Page size and threshold are editable and required only
            // while preload is on.
            boolean state = (!isNull("PRELOAD")) ? getBoolean("PRELOAD") : false;
            getMboValue("PAGESIZE").setFlag(MboConstants.READONLY, !state);
            getMboValue("PAGESIZE").setFlag(MboConstants.REQUIRED, state);
            getMboValue("PRELOADTHRESHOLD").setFlag(MboConstants.READONLY, !state);
            getMboValue("PRELOADTHRESHOLD").setFlag(MboConstants.REQUIRED, state);
            if (getString("PARTITIONTYPE").equals(PartitionType.UNPARTITIONED.toString())) {
                getMboValue("PARTITIONBYATTR").setFlag(MboConstants.READONLY, true);
                getMboValue("PARTITIONERCLASS").setFlag(MboConstants.READONLY, true);
            } else {
                getMboValue("PARTITIONBYATTR").setFlag(MboConstants.READONLY, false);
                getMboValue("PARTITIONERCLASS").setFlag(MboConstants.READONLY, false);
            }
            // DISPATCH is editable only under the MONITORING strategy.
            getMboValue("DISPATCH").setFlag(MboConstants.READONLY, getString("STRATEGY").equals(Strategy.EVENT.toString()));
        } catch (Exception e) {
            // Flag failures are logged rather than thrown, so the record still opens if a value is
            // missing or unexpected.
            NotifyConstants.INFORMER_LOGGER.warn(e);
        }
        
        // disable fields for catalog properties record
        try {
            if ("ISPROPERTIES".equals(getString("CATALOG"))) {
                getMboValue("DESCRIPTION").setFlag(MboConstants.READONLY, true);
                getMboValue("WHERECLAUSE").setFlag(MboConstants.READONLY, true);
                getMboValue("PARTITIONTYPE").setFlag(MboConstants.READONLY, true);
            }
            // The whole record becomes read-only while its notify is active.
            if (getOwner() != null && getOwner().isBasedOn("ISNOTIFY") && getOwner().getBoolean("ACTIVE")) {
                setFlag(MboConstants.READONLY, true);
            }
        } catch (RemoteException e) {
            // ignore
        }
    }

    /**
     * The custom Save.
     *
     * @throws RemoteException Thrown if the Save fails.
     * @throws MXException     Thrown if the Save fails.
     */
    @Override
    public void save() throws RemoteException, MXException {
        // Save rules: a partition type is required. PARTITIONED or BOTH needs a partition
        // attribute or a partitioner class, or both. UNPARTITIONED always clears both fields.
        String partitionType = getString("PARTITIONTYPE");
        if (partitionType != null && !partitionType.isEmpty()) {
            String partitionByAttr = getString("PARTITIONBYATTR");
            String partitionerClass = getString("PARTITIONERCLASS");
            if ((partitionType.equals(PartitionType.PARTITIONED.toString()) || partitionType.equals(PartitionType.BOTH.toString())) 
                    && ((partitionByAttr == null || partitionByAttr.isEmpty()) && (partitionerClass == null || partitionerClass.isEmpty()))) {
                String[] args = {getString("CATALOG")};
                throw new MXApplicationException("informer", "partitionNotSpecify", args);
            }
            if (partitionType.equals(PartitionType.UNPARTITIONED.toString())) {
                setValueNull("PARTITIONBYATTR", NOACCESSCHECK);
                setValueNull("PARTITIONERCLASS", NOACCESSCHECK);
            }
        } else {
            String[] args = {getString("CATALOG")};
            throw new MXApplicationException("informer", "partitionTypeNotSpecify", args);
        }
        String strategy = getString("STRATEGY");
        if (strategy != null && !strategy.isEmpty()) {
            // A properties catalog never preloads, so its preload settings are cleared before
            // saving.
            if ("ISPROPERTIES".equals(getString("CATALOG")) && getBoolean("PRELOAD")) {
                setValueNull("PRELOADTHRESHOLD");
                setValueNull("PAGESIZE");
                setValue("PRELOAD", false);
            }
            
            // super.save() runs only after every validation above has passed.
            super.save();
            
            // This runs only when INITIALIZED was changed to false in this save, as
            // incrementRevisionNumber does.
            if (isModified("INITIALIZED") && !getBoolean("INITIALIZED")) {
                // clear the notify's database resources
                MboSetRemote msr = getMboSet("$RESOURCES", "ISNOTIFYRESOURCE", "notifyid = :notifyid and resourcetype = 'DATABASE'");
                msr.deleteAll();
            }
        } else {
            String[] args = {getString("CATALOG")};
            throw new MXApplicationException("informer", "strategyNotSpecified", args);
        }
    }

    /**
     * Determines if a new revision is required.
     *
     * @return True if a new revision is required.
     *
     * @throws RemoteException Thrown if getting info from Remote object fails.
     * @throws MXException     Thrown if getting info from MBO fails.
     */
    private boolean requiresNewRevision() throws RemoteException, MXException {
        // A new catalog always needs a new revision.
        if (toBeAdded()) {
            return true;
        }
        // No revision is bumped while the notify is active or while the catalog is being deleted.
        if (getBoolean("NOTIFY.ACTIVE") || toBeDeleted()) {
            return false;
        }
        // Check dirty fields that trigger a new revision
        if (isModified("WHERECLAUSE")) {
            return true;
        }
        if (isModified("PARTITIONERCLASS")) {
            return true;
        }
        if (isModified("PARTITIONBYATTR")) {
            return true;
        }
        if (isModified("PARTITIONTYPE")) {
            return true;
        }
        // Unsaved changes to any attribute record also force a new revision.
        if (getMboSet("CATALOGATTRIBUTES").toBeSaved()) {
            return true;
        }
        return false;
    }

    /**
     * Deletes the catalog along with its attributes, listeners and child catalogs.
     *
     * @param flag The flag.
     *
     * @throws RemoteException Thrown if deleting fails.
     * @throws MXException     Thrown if deleting fails.
     */
    @Override
    public void delete(long flag) throws RemoteException, MXException {
        // Deletion cascades through a transactable. Attributes and listeners are removed only for
        // non-child catalogs, and child catalogs are always removed. The owner is then marked as
        // changed.
        super.delete(flag);

        // perform post-delete logic in a transactable
        DeleteTransactable.onDelete(this);
        
        // attributes are only deleted for non-child catalogs
        if (!getBoolean("ISCHILD")) {
            MboSetRemote set = getMboSet("CATALOGATTRIBUTES");
            DeleteTransactable.resetDeleteAll(set, flag);
        }

        // listeners are only deleted for non-child catalogs
        if (!getBoolean("ISCHILD")) {
            DeleteTransactable.resetDeleteAll(getMboSet("CATALOGLISTENER"), flag);
        }

        // delete any child catalogs
        MboSetRemote set = getMboSet("CHILDREN");
        DeleteTransactable.resetDeleteAll(set, flag);
        
        if (getOwner() != null) {
            getOwner().setModified(true);
        }
    }

    @Override
    public void undelete() throws MXException, RemoteException {
        // Undelete restores listeners, attributes and children without checking ISCHILD.
        super.undelete();
        
        DeleteTransactable.onUndelete(this);
        
        getMboSet("CATALOGLISTENER").undeleteAll();
        getMboSet("CATALOGATTRIBUTES").undeleteAll();
        getMboSet("CHILDREN").undeleteAll();
    }

    /**
     * Gets a list of attributes to be included in the catalog.
     *
     * @return An Array of attribute names included in this catalog.
     *
     * @throws RemoteException Thrown if reading the attribute records fails.
     * @throws MXException     Thrown if reading the attribute records fails.
     */
    @Override
    public String[] getAttributes() throws RemoteException, MXException {
        // Returns an empty array when no attribute has INCATALOG set. Order follows the attribute
        // set.
        MboSetRemote attributeSet = getMboSet("CATALOGATTRIBUTES");
        ArrayList<String> attributes = new ArrayList<>();
        MboSetIterator attrSetItr = new MboSetIterator(attributeSet);
        for (MboRemote mbo = attrSetItr.moveFirst(); mbo != null; mbo = attrSetItr.moveNext()) {
            if (mbo.getBoolean("INCATALOG")) {
                attributes.add(mbo.getString("ATTRIBUTENAME"));
            }
        }
        return attributes.toArray(new String[attributes.size()]);
    }

    /**
     * Gets a list of attributes selected as filters.
     *
     * @return An Array of filter attribute names in this catalog.
     *
     * @throws RemoteException Thrown if reading the attribute records fails.
     * @throws MXException     Thrown if reading the attribute records fails.
     */
    @Override
    public String[] getFilterAttributes() throws RemoteException, MXException {
        MboSetRemote attributeSet = getMboSet("CATALOGATTRIBUTES");
        ArrayList<String> attributes = new ArrayList<>();
        MboSetIterator attrSetItr = new MboSetIterator(attributeSet);
        for (MboRemote mbo = attrSetItr.moveFirst(); mbo != null; mbo = attrSetItr.moveNext()) {
            if (mbo.getBoolean("INFILTER")) {
                attributes.add(mbo.getString("ATTRIBUTENAME"));
            }
        }
        return attributes.toArray(new String[attributes.size()]);
    }

    /**
     * Increments the revision number and starts the initialization of this catalog and its children.
     *
     * @throws RemoteException Thrown when there is a remote communication or remote runtime error.
     * @throws MXException     Thrown when there is an exception in the {@link MXException} class.
     */
    @Override
    public void initCatalog() throws RemoteException, MXException {
        initCatalog(new EvalContext());
    }
    
    /**
     * Increments the revision number and starts the initialization of this catalog and its children.
     *
     * @param evalContext the {@link EvalContext} for the dispatched jobs.
     * 
     * @throws RemoteException Thrown when there is a remote communication or remote runtime error.
     * @throws MXException     Thrown when there is an exception in the {@link MXException} class.
     */
    @Override
    public void initCatalog(@NotNull EvalContext evalContext) throws RemoteException, MXException {
        // refuse to initialize while there are unsaved changes
        if (getThisMboSet().toBeSaved()) {
            // Any unsaved record in this set blocks initialization, not just this catalog.
            throw new MXApplicationException("informer", "mustSaveProfileBeforeUse");
        }
        
        // The revision is bumped on a record fetched by ID under the system user, not on this
        // instance. The array carries the result out of the anonymous visitor.
        UserInfo userInfo = MXServer.getMXServer().getSystemUserInfo();
        
        // bumps the revision number
        long catalogId = getUniqueIDValue();
        long[] revisionArr = new long[1];
        
        MboUtil.visitSingleMbo(userInfo, "ISCATALOG", catalogId, new NotifyUtil.MboVisitor() {
            @Override
            public void visit(@NotNull MboRemote remote) throws RemoteException, MXException {
                revisionArr[0] = ((Catalog)remote).incrementRevisionNumber();
            }
        });    
        
        // Jobs from older revisions are cancelled before the new init job starts. Each dispatch
        // gets its own copy of the context.
        long newRevision = revisionArr[0];
        
        // cancel all jobs of older revisions, they are no longer valid
        JobConfig.getJobDispatcher().cancelBefore(evalContext.duplicate(), catalogId, newRevision);
        
        // start the initialization job for the new revision
        JobConfig.getJobDispatcher().doInit(evalContext.duplicate(), new JobInit.JobSpecInit(-1, catalogId, newRevision));
        
        // then, re-init the children catalogs
        MboSetIterator children = new MboSetIterator((MboSetRemote)getMboSet("CHILDREN"));
        // Children are re-initialized recursively, and each gets its own new revision.
        for (MboRemote child = children.moveFirst(); child != null; child = children.moveNext()) {
            ((CatalogRemote)child).initCatalog(evalContext);
        }
        
        // remove device registrations of older revisions
        try {
            // Deletes device registrations below the new revision, using the retrying visitor. A
            // failure is only logged, so the initialization already dispatched stands.
            SqlFormat sqlf = new SqlFormat("catalogid = :1 AND revision < :2");
            sqlf.setLong(1, catalogId);
            sqlf.setLong(2, newRevision);
            MboUtil.visitMbosWithRetry(userInfo, "ISCATALOGDEVICE", sqlf.format(), new MboUtil.MboDeleter(0), 3);
        } catch (Exception e) {
            LOGGER.warn("Failed to clear all invalidated device registrations before starting a new initialization of Catalog " + getString("CATALOG"));   
        }
    }

    @Override
    public void preload() throws RemoteException, MXException {
        preload(new EvalContext());
    }
    
    @Override
    public void preload(@NotNull EvalContext evalContext) throws RemoteException, MXException {
        // Nothing is preloaded when PRELOAD is off, and in that case the children are not visited
        // either.
        if (getBoolean("PRELOAD")) {
            JobConfig.getJobDispatcher().doPreload(evalContext, new JobPreload.JobSpecPreload(getLong("CATALOGID"), getLong("REVISION")));
            MboSetRemote children = getMboSet("CHILDREN");
            for (MboRemote child = children.moveFirst(); child != null; child = children.moveNext()) {
                ((CatalogRemote)child).preload(evalContext);
            }
        }
    }

    /**
     * Kicks off the reconciliation process.
     *
     * @throws RemoteException Thrown when there is a remote communication or remote runtime error.
     * @throws MXException     Thrown when there is an exception in the {@link MXException} class.
     */
    @Override
    public void reload() throws RemoteException, MXException {
        reload(new EvalContext());
    }
    
    @Override
    public void reload(@NotNull EvalContext evalContext)  throws RemoteException, MXException {
        // Reconciliation runs for the current REVISION with no PRELOAD check, then recurses into
        // the children.
        JobConfig.getJobDispatcher().doReconciliation(evalContext, new JobReconcile.JobSpecReconcile(getLong("CATALOGID"), getLong("REVISION")));
        MboSetRemote children = getMboSet("CHILDREN");
        for (MboRemote child = children.moveFirst(); child != null; child = children.moveNext()) {
            ((CatalogRemote)child).reload(evalContext);
        }
    }

    /**
     * Marks the owner as modified, sets a new revision number when required and passes preload settings on to the children.
     *
     * @throws MXException     Thrown if setting the new revision number fails.
     * @throws RemoteException Thrown if setting the new revision number fails.
     */
    @Override
    public void modify() throws MXException, RemoteException {
        super.modify();
        MboRemote owner = getOwner();
        if (owner != null) {
            // Change is passed upward only to the owner this record really belongs to: its parent
            // catalog by name, or its notify by ID.
            if (owner.isBasedOn("ISCATALOG") && owner.getString("CATALOG").equals(getString("PARENT"))) {
                ((CatalogRemote)owner).modify();
            } else if (owner.isBasedOn("ISNOTIFY") && owner.getLong("NOTIFYID") == getLong("NOTIFYID")) {
                ((NotifyRemote)owner).modify();
            }
        }

        // Runs on every modify, but incrementRevisionNumber derives the value from the saved
        // revision, so repeated edits bump it only once.
        if (requiresNewRevision()) {
            incrementRevisionNumber();
        }
        
        /* update child records with main catalog */
        if (doChildUpdating) {
            // Preload settings are pushed to the children only for the fields that changed.
            MboSetIterator childItr = new MboSetIterator((MboSetRemote)getMboSet("CHILDREN"));
            
            if (this.getMboValue("PRELOAD").isModified()) {
                for (MboRemote child = childItr.moveFirst(); child != null; child = childItr.moveNext()) {
                    child.setValue("PRELOAD", getBoolean("PRELOAD"));
                }
            }
            
            if (this.getMboValue("PAGESIZE").isModified()) {
                for (MboRemote child = childItr.moveFirst(); child != null; child = childItr.moveNext()) {
                    child.setValue("PAGESIZE", getLong("PAGESIZE"));
                }
            }
            if (this.getMboValue("PRELOADTHRESHOLD").isModified()) {
                for (MboRemote child = childItr.moveFirst(); child != null; child = childItr.moveNext()) {
                    child.setValue("PRELOADTHRESHOLD", getLong("PRELOADTHRESHOLD"));
                }
            }
        }
    }

    /**
     * Increments the revision number.
     *
     * @return The new revision number.
     *
     * @throws MXException     Thrown if Mbo attribute access fails.
     * @throws RemoteException Thrown if Mbo attribute access fails.
     */
    public long incrementRevisionNumber() throws MXException, RemoteException {
        // The new value is based on the saved revision. For example, saved 4 gives 5 no matter how
        // often this is called before saving, and a null revision gives 1.
        Object oldRev = getDatabaseValue("REVISION");
        long lastSavedRevision = oldRev == null ? 0 : Long.valueOf(oldRev.toString());
        long newRevision = lastSavedRevision + 1;

        setValue("REVISION", newRevision, NOACCESSCHECK);
        // Clearing INITIALIZED makes save() delete the notify's DATABASE resources.
        setValue("INITIALIZED", false, NOACCESSCHECK);
        
        // clear all stale device data
        getMboSet("CATALOGDEVICE").deleteAll();

        return newRevision;
    }

    /**
     * Turns off copying of preload settings to children in modify(), for example while those
     * children are being edited.
     */
    public void childUpdating(boolean doUpdate) {
        this.doChildUpdating = doUpdate;
    }
    
    @Override
    public boolean isEventStrategy() throws MXException, RemoteException {
        // valueOf throws IllegalArgumentException when STRATEGY is empty or not a Strategy name.
        return Strategy.valueOf(getMboValue("STRATEGY").getString()).equals(Strategy.EVENT);
    }
    
    @Override
    public void setDeleteTransactable(@Nullable CatalogDeleteTransactable transactable) {
        this.deleteTransactable = transactable;
    }

    @Override
    @Nullable
    public CatalogDeleteTransactable getDeleteTransactable() {
        return this.deleteTransactable;
    }

    @Override
    @NotNull
    public CatalogDeleteTransactable newDeleteTransactable() {
        // Every call builds a new transactable bound to this catalog. Storing it is left to
        // setDeleteTransactable.
        return new CatalogDeleteTransactable(this);
    }

}
