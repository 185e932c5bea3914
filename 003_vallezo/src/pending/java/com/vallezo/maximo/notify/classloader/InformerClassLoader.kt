/*
 * Looks up the loader manager cached as "NOTIFYCLASSES" and exposes its class names, or the
 * classes its loader loads, as lazy sequences filtered by name or supertype.
 */
package com.vallezo.maximo.notify.classloader

fun InformerClassesService.liveClassNames(): Sequence<String> {
  val informerClassLoaderManager = mxServer.getFromMaximoCache("NOTIFYCLASSES") as InformerClassLoaderManager
  return informerClassLoaderManager.classNames.asSequence()
}

fun InformerClassesService.liveClasses(nameFilter: ((String) -> Boolean)? = null): Sequence<Class<*>> {
  val informerClassLoaderManager = mxServer.getFromMaximoCache("NOTIFYCLASSES") as InformerClassLoaderManager
  val loader = informerClassLoaderManager.loader
  val nameSeq = informerClassLoaderManager.classNames.asSequence()
  val filteredNames = if(nameFilter != null) nameSeq.filter(nameFilter) else nameSeq
  // Names whose load throws are dropped, so the result may be shorter than the name list.
  return filteredNames.mapNotNull { runCatching { loader.loadClass(it) }.getOrNull() }
}

/**
 * asSubclass cannot throw here, since the filter already checked assignability to R.
 */
inline fun <reified R> InformerClassesService.liveClassesOfType(): Sequence<Class<out R>> =
  liveClasses().filter { R::class.java.isAssignableFrom(it) }.map { it.asSubclass(R::class.java) }
