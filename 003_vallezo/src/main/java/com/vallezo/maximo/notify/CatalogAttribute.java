package com.vallezo.maximo.notify;

import com.vallezo.maximo.notify.filter.AttributeFilterFactory;
import com.vallezo.maximo.notify.filter.FilterConfig;
import com.vallezo.maximo.notify.util.NotifyConstants;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;

/**
 * MBO class for catalog attribute objects.
 */
@SuppressWarnings("unused")
public class CatalogAttribute extends Mbo {

    /**
     * Serial version UID.
     *
     * @note This is important for version compatibility!
     */
    protected static final long serialVersionUID = 7514966417150556861L;

    private static MXLogger logger = NotifyConstants.INFORMER_LOGGER;

    public CatalogAttribute(MboSet ms) throws RemoteException {
        super(ms);
    }

    /**
     * Makes sure the owner is a catalog and not null.
     */
    @Override
    public void add() throws RemoteException, MXException {
        // The owner must be named ISCATALOG (case-insensitive), and its object and catalog name
        // must be set before the attribute is added.
        if (getOwner() != null && getOwner().getName().equalsIgnoreCase("ISCATALOG")) {
            if (getOwner().isNull("OBJECTNAME") || getOwner().isNull("CATALOG")) {
                throw new MXApplicationException("informer", "missingCatalogObject");
            }
            super.add();
            // Once any attribute exists, the catalog's object can no longer be changed.
            getOwner().setFieldFlag("OBJECTNAME", MboConstants.READONLY, true);
            setValue("CATALOGID", getOwner().getUniqueIDValue());
            // Marks the catalog as changed, which can trigger a new revision.
            modify();
        } else {
            String[] args = {"Catalog Attribute"};
            throw new MXApplicationException("informer", "catalogRequired", args);
        }
    }

    /**
     * Deletes and sets the owners record flag to dirty.
     *
     * @param flag The flag.
     *
     * @throws RemoteException Thrown by super.delete().
     * @throws MXException     Thrown by super.delete().
     */
    @Override
    public void delete(long flag) throws RemoteException, MXException {
        super.delete(flag);
        // A deleted attribute also marks the catalog as changed, so it gets a new revision.
        modify();
    }

    /**
     * Sets field flags
     *
     * @param attrName The name of the attribute.
     *
     * @throws MXException Thrown if setting the flags fails or the filter configuration cannot be read.
     */
    @Override
    public void initFieldFlagsOnMbo(String attrName) throws MXException {
        super.initFieldFlagsOnMbo(attrName);
        setFieldFlag("ATTRIBUTENAME", MboConstants.REQUIRED, true);
        if (!toBeAdded()) {
            setFieldFlag("ATTRIBUTENAME", MboConstants.READONLY, true);
        }
        try {
            // INCATALOG and INFILTER are editable only when the configured filter factory is an
            // AttributeFilterFactory.
            Object filterFactory = FilterConfig.getInstance().getFilterFactory();
            if (!(filterFactory instanceof AttributeFilterFactory)) {
                setFieldFlag("INCATALOG", MboConstants.READONLY, true);
                setFieldFlag("INFILTER", MboConstants.READONLY, true);
            }
        } catch (RemoteException e) {
            throw new MXApplicationException("system", "remoteexception", e);
        }
    }

    /**
     * If the owner is not null and it is a {@link CatalogRemote} and of the basic class ISCATALOG, and the catalog ids match, then sets the
     * owners record flag to dirty.
     *
     * @throws MXException     Thrown by super.modify().
     * @throws RemoteException Thrown by super.modify().
     */
    @Override
    public void modify() throws MXException, RemoteException {
        super.modify();
        MboRemote owner = getOwner();
        // Change is passed on only to the catalog that owns this attribute, matched by CATALOGID.
        if (owner != null && owner instanceof CatalogRemote && owner.isBasedOn("ISCATALOG") && owner.getLong("CATALOGID") == getLong("CATALOGID")) {
            ((CatalogRemote)owner).modify();
        }
    }
}
