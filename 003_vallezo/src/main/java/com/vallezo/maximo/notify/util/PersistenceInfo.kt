/*
 * Pairs an MBO name and ID attribute with its entity and ID column.
 */
package com.vallezo.maximo.notify.util

data class PersistenceInfo ( val mboName: String,
                             val mboIdAttr: String,
                             val entityName: String,
                             val entityIdColumn: String )
