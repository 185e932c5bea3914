/*
 * A plain Mbo row used by InformerJarsSet, adding no behavior.
 */
package com.vallezo.maximo.notify.classloader

import psdi.mbo.Mbo
import psdi.mbo.MboSet

class InformerJars(ms: MboSet) : Mbo(ms)
