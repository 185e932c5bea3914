/*
 * Lists the class names found in the jars of the Notify class loader as non-persistent rows. Each
 * setup call first empties the set, reads every loader URL as a jar stream, and gathers the
 * `.class` entry names into a sorted, duplicate-free TreeSet. It then adds one row per name with
 * NAME set and returns the first row, or null when there are none.
 */
package com.vallezo.maximo.notify.classloader

import java.io.BufferedInputStream
import java.net.URLClassLoader
import java.util.TreeSet
import java.util.jar.JarInputStream

import psdi.mbo.Mbo
import psdi.mbo.MboRemote
import psdi.mbo.MboServerInterface
import psdi.mbo.MboSet
import psdi.mbo.NonPersistentMbo
import psdi.mbo.NonPersistentMboSet
import psdi.server.MXServer

class InformerClassesSet(ms: MboServerInterface) : NonPersistentMboSet(ms) {
	override fun getMboInstance(ms: MboSet): Mbo = NonPersistentMbo(ms)

	override fun setup(): MboRemote? {
		// Removes all the items from the set, so it allows refreshing it.
		while (null != getMbo(0)) {
			remove(0)
		}

		val svc = MXServer.getMXServer().lookupLocal("NOTIFYCLASSES")
		val clLoaderMgr = svc as InformerClassesService
		val classLoader = clLoaderMgr.classLoader as URLClassLoader

		val rc = TreeSet<String>()

		for (jarUrl in classLoader.urLs) {
			JarInputStream(BufferedInputStream(jarUrl.openStream())).use { jis ->
				generateSequence { jis.nextJarEntry }.forEach { je ->
					if (je.name.endsWith(".class")) {
						// For example, `com/x/Foo.class` becomes `com.x.Foo`, because dropLast(6)
						// strips ".class".
						rc.add(je.name.replace("/", ".").dropLast(6))
					}
				}
			}
		}

		rc.forEach { className ->
			val mbo = addAtEnd()
			mbo.setValue("NAME", className)
		}
		return getMbo(0)
	}

}
