/*
 * Bare non-persistent record type whose rows are created by CatalogInitializeSet.
 */
package com.vallezo.maximo.notify.virtual

import psdi.mbo.MboSet
import psdi.mbo.NonPersistentMbo

class CatalogInitialize(ms: MboSet) : NonPersistentMbo(ms)
