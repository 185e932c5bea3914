/*
 * Factory for catalog partitioners: a shared no-partition instance, or a per-attribute one that
 * takes the key from a record's attribute value.
 */
package com.vallezo.maximo.notify.queue.catalog;

import com.vallezo.maximo.notify.util.MboUtilKt;

import java.rmi.RemoteException;

import org.jetbrains.annotations.NotNull;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

public class CatalogPartitioners {

    /**
     * Shared stateless instance: a null partition means no partitioning, and it accepts every
     * object name.
     */
    private static final CatalogPartitioner PARTITIONER_NONE = new CatalogPartitioner() {
        @Override
        public String determineCatalogPartition(@NotNull MboRemote mbo) {
            return null;
        }

        @Override
        public boolean validForObject(@NotNull String objectName) {
            return true;
        }
    };

    public static CatalogPartitioner defaultPartitioner() {
        return PARTITIONER_NONE;
    }

    public static CatalogPartitioner forAttribute(@NotNull String attributeName) {
        return new PartitionByAttr(attributeName);
    }

    private static class PartitionByAttr implements CatalogPartitioner {
        private final String attributeName;

        public PartitionByAttr(String attributeName) {
            this.attributeName = attributeName;
        }

        @Override
        public String determineCatalogPartition(@NotNull MboRemote mbo) throws RemoteException, MXException {
            // The attribute's string value is the partition, so records with equal values fall
            // into the same partition.
            return mbo.getString(attributeName);
        }

        @Override
        public boolean validForObject(@NotNull String objectName) throws RemoteException, MXException {
            // Valid only when getNaryMboValueInfo finds the attribute on the named object; a null
            // result means the object cannot be partitioned this way.
            return (MboUtilKt.getNaryMboValueInfo(objectName, attributeName) != null);
        }
    }

}
