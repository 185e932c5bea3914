/*
 * Catalog preload mbo that cascades delete and undelete to its CATPREPAGE pages, passing the
 * caller's access modifier along on delete.
 */
package com.vallezo.maximo.notify

import psdi.mbo.Mbo
import psdi.mbo.MboSet

class CatalogPreload(ms: MboSet) : Mbo(ms) {
    override fun delete(accessModifier: Long) {
        super.delete(accessModifier)
        val pages = getMboSet("CATPREPAGE")
        DeleteTransactable.resetDeleteAll(pages, accessModifier)
    }

    override fun undelete() {
        super.undelete()
        getMboSet("CATPREPAGE").undeleteAll()
    }
}
