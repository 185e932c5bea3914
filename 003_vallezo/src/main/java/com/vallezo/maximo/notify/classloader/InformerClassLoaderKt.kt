package com.vallezo.maximo.notify.classloader

/**
 * Returns a sequence containing all the names of the classes available
 * in the custom classloader for use in Notify.
 *
 */
fun InformerClassesService.liveClassNames(): Sequence<String> =
    (this.mxServer.getFromMaximoCache("NOTIFYCLASSES") as InformerClassLoaderManager).classNames.asSequence()

/**
 * Returns a sequence containing all the classes available
 * in the custom classloader for use in Notify. If a filter
 * is passed in, only classes matching that filter (testing against
 * binary name of the class) are returned.
 *
 * @param nameFilter a function of type (String) -> Boolean that if passed in
 *                   will filter the classes based on the function
 */
fun InformerClassesService.liveClasses(nameFilter: ((String) -> Boolean)? = null): Sequence<Class<*>> {
    val classLoaderMgr = this.mxServer.getFromMaximoCache("NOTIFYCLASSES") as InformerClassLoaderManager
    val loader = classLoaderMgr.loader
    val nameSeq =
        classLoaderMgr.classNames.asSequence().let {
            // The filter sees only binary names, so rejected classes are never loaded.
            if (nameFilter != null)
                it.filter(nameFilter)
            else
                it
        }

    // Loading is lazy and happens as the sequence is iterated; a name whose class fails to load is
    // dropped instead of ending the sequence.
    return nameSeq.mapNotNull { className ->
        runCatching {
            loader.loadClass(className)
        }.getOrNull()
    }
}

/**
 * Returns a sequence containing all the classes of the specified type
 * available in the custom classloader for use in Notify. The type parameter
 * can be a class or interface.
 *
 */
inline fun <reified R> InformerClassesService.liveClassesOfType(): Sequence<Class<out R>> =
    this.liveClasses().filter { R::class.java.isAssignableFrom(it) }.map { it.asSubclass(R::class.java) }
