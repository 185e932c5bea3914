/*
 * Takes a fixed snapshot of one catalog record when it is constructed. It reads the notify,
 * catalog, object and condition columns and the partition and strategy enums. It splits the
 * CATALOGATTRIBUTES child rows into catalog and filter attribute-name arrays. It then resolves a
 * partitioner and rejects the catalog if that partitioner does not apply to its object. All fields
 * are final, and equality and hashing use catalogId alone.
 */
package com.vallezo.maximo.notify.util;

import com.vallezo.maximo.notify.Catalog;
import com.vallezo.maximo.notify.err.InformerException;
import com.vallezo.maximo.notify.queue.catalog.CatalogPartitioner;
import com.vallezo.maximo.notify.queue.catalog.CatalogPartitioners;

import java.rmi.RemoteException;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

public class CachedCatalog {

	public final long notifyId;
	public final String notifyNum;
	public final long notifyRevision;
	
	public final long catalogId;
	public final long catalogRevision;
	public final String catalogName;
	
	public final String objectName;
	public final String whereClause;
	public final String conditionName;
	public final String conditionClass;
	public final String conditionExpr;
	
	public final String[] attributes;
	public final String[] filterAttributes;
	
	public final boolean preloadSupported;
	
	public final @NotNull Catalog.PartitionType partitionType;
	public final @NotNull CatalogPartitioner partitioner;
	public final @NotNull Catalog.Strategy strategy;
	
	public final boolean dispatch;
	
	public CachedCatalog(MboRemote catalog) throws RemoteException, MXException {
		this.notifyId = catalog.getLong("NOTIFYID");
		this.notifyNum = catalog.getString("NOTIFY.NOTIFYNUM");
		this.notifyRevision = catalog.getLong("NOTIFY.REVISION");
		
		this.catalogId = catalog.getLong("CATALOGID");
		this.catalogRevision = catalog.getLong("REVISION");
		this.catalogName = catalog.getString("CATALOG");
		
		this.objectName = catalog.getString("OBJECTNAME");
		this.whereClause = catalog.getString("WHERECLAUSE");
		this.conditionName = catalog.getString("CONDITIONNAME");
		this.conditionClass = catalog.getString("CONDITIONCLASS");
		this.conditionExpr = catalog.getString("CONDITIONEXPR");
		
		this.preloadSupported = catalog.getBoolean("PRELOAD");
		
		// The stored text must match an enum constant name exactly. Otherwise valueOf throws
		// IllegalArgumentException and construction fails.
		this.partitionType = Catalog.PartitionType.valueOf(catalog.getString("PARTITIONTYPE"));
		this.strategy = Catalog.Strategy.valueOf(catalog.getString("STRATEGY"));
		this.dispatch = catalog.getBoolean("DISPATCH");
		
		// set up attribute lists
		MboSetRemote attributeSet = catalog.getMboSet("CATALOGATTRIBUTES");
		ArrayList<String> attributes = new ArrayList<String>();
		ArrayList<String> filterAttributes = new ArrayList<String>();
		MboSetIterator attrSetItr = new MboSetIterator(attributeSet);
		// One attribute can appear in both arrays when INCATALOG and INFILTER are both set. Order
		// follows the iteration order of the set.
		for (MboRemote mbo = attrSetItr.moveFirst(); mbo != null; mbo = attrSetItr.moveNext()) {
			if (mbo.getBoolean("INCATALOG")) {
				attributes.add(mbo.getString("ATTRIBUTENAME"));
			}
			if (mbo.getBoolean("INFILTER")) {
				filterAttributes.add(mbo.getString("ATTRIBUTENAME"));
			}
		}

		this.attributes = attributes.toArray(new String[attributes.size()]);
		this.filterAttributes = filterAttributes.toArray(new String[filterAttributes.size()]);
		
		// Precedence is an explicit PARTITIONERCLASS first, then a PARTITIONBYATTR attribute, then
		// the default partitioner.
		if (!catalog.isNull("PARTITIONERCLASS")) {
			String partitionerClass = catalog.getString("PARTITIONERCLASS");
			try {
				// newInstance needs an accessible no-argument constructor. All three reflective
				// failures become the same InformerException, carrying the notify number, catalog
				// name and class name.
				this.partitioner = (CatalogPartitioner) InformerClassUtils.loadClass(partitionerClass).newInstance();
			} catch (ClassNotFoundException e) {
				throw new InformerException("cannotCreatePartitioner", new Object[]{ this.notifyNum, this.catalogName, partitionerClass }, e);
			} catch (IllegalAccessException e) {
				throw new InformerException("cannotCreatePartitioner", new Object[]{ this.notifyNum, this.catalogName, partitionerClass }, e);
			} catch (InstantiationException e) {
				throw new InformerException("cannotCreatePartitioner", new Object[]{ this.notifyNum, this.catalogName, partitionerClass }, e);
			}
		} else if (!catalog.isNull("PARTITIONBYATTR")) {
			this.partitioner = CatalogPartitioners.forAttribute(catalog.getString("PARTITIONBYATTR"));
		} else {
			this.partitioner = CatalogPartitioners.defaultPartitioner();
		}
		
		// The check runs after whichever partitioner was chosen, so an inapplicable partitioner
		// makes the whole catalog unusable.
		if (!this.partitioner.validForObject(this.objectName)) {
			throw new InformerException("partitionerInapplicable", new String[]{this.partitioner.getClass().getName(), this.objectName});
		}
	}
	 
	/**
	 * Returns the text before the first underscore, for example "WO_OPEN" gives "WO". A name
	 * without an underscore gives null.
	 */
	public String getPrefix() {
		if (catalogName.contains("_")) {
			String[] cselect = catalogName.split("_");
			return cselect[0];
		} else {
			return null;
		}
	}
	
	/**
	 * Two objects are equivalent if they have the same catalogID
	 */
	@Override
	public boolean equals(Object obj) {
		// This agrees with hashCode, which is also derived only from catalogId, so instances can
		// serve as hash keys.
		return (obj instanceof CachedCatalog) && ((CachedCatalog) obj).catalogId == this.catalogId;
	}
	
	/**
	 * Get an integer hashcode for the catalog, that of its catalog ID
	 */
	@Override
	public int hashCode() {
		// get integer with xor of least and most significant 32 bits in catalog ID
		return (int)(catalogId ^ (catalogId >>> 32));
	}
	
	@Override
	public String toString() {
		// For notify N1, catalog WO_OPEN and revision 3, this gives "Catalog(N1:WO_OPEN, rev 3)".
		return java.lang.String.format("Catalog(%s:%s, rev %d)", notifyNum, catalogName, catalogRevision);
	}
}
