/*
 * Reports a catalog lookup that found nothing, picking the message key by case: an unknown id
 * ("noSuchCatalog"), an id and revision that do not match ("noSuchCatalogRevCombo"), an outdated
 * revision ("catalogRevisionOutdated"), or an identifier and catalog name that do not pair up
 * ("catalogTupleInvalid"). The public constructors and the static factories all end at the two
 * private constructors, which hand the key and parameters to InformerException.
 */
package com.vallezo.maximo.notify.err;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NoSuchCatalogException extends InformerException {

	public NoSuchCatalogException(long catalogId, long revision) {
		this("noSuchCatalogRevCombo", new Object[] { catalogId, revision });
	}

	public NoSuchCatalogException(long catalogId, long revision, @NotNull Throwable t) {
		this("noSuchCatalogRevCombo", new Object[] { catalogId, revision }, t);
	}

	public NoSuchCatalogException(long catalogId) {
		this("noSuchCatalog", new Object[] { catalogId });
	}

	public NoSuchCatalogException(long catalogId, @NotNull Throwable t) {
		this("noSuchCatalog", new Object[] { catalogId }, t);
	}
	
	private NoSuchCatalogException(String ek, Object[] params) {
		super(ek, params);
	}

	private NoSuchCatalogException(String ek, Object[] params, Throwable t) {
		super(ek, params, t);
	}
	
	public static NoSuchCatalogException catalogIdInvalid(long catalogId) {
		return new NoSuchCatalogException("noSuchCatalog", new Object[]{catalogId});
	}

	public static NoSuchCatalogException revisionOutdated(long catalogId, long catalogRevision) {
		return new NoSuchCatalogException("catalogRevisionOutdated", new Object[] { catalogId, catalogRevision });
	}
	
	public static NoSuchCatalogException revisionInvalid(long catalogId, long catalogRevision) {
		return new NoSuchCatalogException("noSuchCatalogRevCombo", new Object[] { catalogId, catalogRevision });
	}
	
	/**
	 * The parameters give both field labels before their values, e.g. notifyId 42 with catalog
	 * "WO" yields {"notifyid", "catalog", 42, "WO"}; a null name is passed along as is.
	 */
	public static NoSuchCatalogException notifyidCatalogComboInvalid(long notifyId, @Nullable String catalogName) {
		return new NoSuchCatalogException("catalogTupleInvalid", new Object[] { "notifyid", "catalog", notifyId, catalogName });
	}
	
	public static NoSuchCatalogException notifynumCatalogComboInvalid(@Nullable String notifynum, @Nullable String catalogName) {
		return new NoSuchCatalogException("catalogTupleInvalid", new Object[] { "notifynum", "catalog", notifynum, catalogName });
	}

}
