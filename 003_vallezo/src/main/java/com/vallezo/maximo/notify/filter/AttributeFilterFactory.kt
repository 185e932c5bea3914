/*
 * Builds AttributeFilter instances whose attributes come from the catalog's filterAttributes. Only
 * attributes that resolve to the object being filtered are kept: the catalog's own object for the
 * main filter, or the related object for relationship filters. The relationship name and where
 * clause play no part in choosing attributes.
 */
package com.vallezo.maximo.notify.filter

import com.vallezo.maximo.notify.util.CachedCatalog
import com.vallezo.maximo.notify.util.MboSetRemoteClosableWrapper

import psdi.server.MXServer

open class AttributeFilterFactory : FilterFactory2 {
    override fun getCatalogMainFilter(catalog: CachedCatalog?): EventFilter =
        AttributeFilter(attributesForObject(catalog, catalog?.objectName))

    override fun getCatalogNamedRelationshipFilter(catalog: CachedCatalog?, relatedObjectName: String?, relationshipName: String?): EventFilter =
        AttributeFilter(attributesForObject(catalog, relatedObjectName))

    override fun getCatalogAnonRelationshipFilter(
        catalog: CachedCatalog?,
        relatedObjectName: String?,
        whereClause: String?
    ): EventFilter = AttributeFilter(attributesForObject(catalog, relatedObjectName))

    /**
     * Each filter attribute is resolved through the static value info of a set on the catalog's
     * main object, opened as the system user and closed by use. A null catalog yields an empty
     * list.
     */
    protected fun attributesForObject(catalog: CachedCatalog?, objectName: String?): List<String> {
        val rc = mutableListOf<String>()

        catalog?.run {
            // Inside run, this.objectName is the catalog's object, not the objectName parameter.
            val msr = MXServer.getMXServer().getMboSet(this.objectName, MXServer.getMXServer().systemUserInfo)
            MboSetRemoteClosableWrapper(msr).use {
                filterAttributes.forEach { attr ->
                    val mvi = msr.getMboValueInfoStatic(attr)

                    // The match ignores case, and a null objectName matches nothing, so the filter
                    // then passes only adds and deletes.
                    if (mvi.objectName.equals(objectName, true)) {
                        rc += mvi.attributeName
                    }
                }
            }
        }

        return rc
    }
}
