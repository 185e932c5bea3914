/*
 * Names a catalog for a push payload; the partition and language code may be null.
 */
package com.vallezo.push.message

import kotlinx.serialization.Serializable

@Serializable
data class PushPayloadCatalog(val catalogName: String, val partitionName: String?, val langCode: String?)
