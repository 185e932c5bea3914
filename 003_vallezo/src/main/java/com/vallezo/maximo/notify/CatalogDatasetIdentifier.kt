/*
 * Value key for a catalog dataset, where data-class equality compares all four fields and the
 * partition may be null.
 */
package com.vallezo.maximo.notify

data class CatalogDatasetIdentifier(
        val catalogId: Long,
        val catalogRevision: Long,
        val langCode: String,
        val partitionName: String?
)
