/*
 * Resyncs Notify after a committed transaction by reloading the class loader and stored commands.
 * Every hook is empty except fireEventsAfterDBCommit. That hook reloads classes and finds each
 * META-INF/informer-commands.xml resource. It deletes ISNOTIFYCOMMAND rows whose names no manifest
 * command declares, then registers each manifest's commands. Each manifest is opened and
 * deserialized into a NotifyCommandsConfig twice, once per pass.
 */
package com.vallezo.maximo.notify.classloader

import com.vallezo.maximo.notify.commands.Command
import com.vallezo.maximo.notify.commands.CommandRegistrar
import com.vallezo.maximo.notify.commands.NotifyCommandsConfig
import com.vallezo.maximo.notify.util.InformerClassUtils
import com.vallezo.maximo.notify.util.InformerObjectSerializer
import com.vallezo.maximo.notify.util.MboSetRemoteClosableWrapper
import com.vallezo.maximo.notify.util.NotifyConstants
import com.vallezo.maximo.notify.util.asSequence

import java.net.URL

import psdi.server.MXServer
import psdi.txn.MXTransaction
import psdi.txn.Transactable

class InformerJarsTransactable : Transactable {
    override fun saveTransaction(transaction: MXTransaction?) { }

    override fun commitTransaction(transaction: MXTransaction?) { }

    override fun rollbackTransaction(transaction: MXTransaction?) { }

    override fun undoTransaction(transaction: MXTransaction?) { }

    override fun validateTransaction(transaction: MXTransaction?): Boolean = true

    override fun fireEventsBeforeDB(transaction: MXTransaction?) { }

    override fun fireEventsAfterDB(transaction: MXTransaction?) { }

    override fun fireEventsAfterDBCommit(transaction: MXTransaction?) {
        val infClassSvc = InformerClassUtils.getInformerClassesServiceOrFail()

        // Reloading comes first so that the loader and manifests read below reflect the jars just
        // committed.
        infClassSvc.reloadClasses()

        val classLoader = infClassSvc.classLoader

        // getResources yields manifests in loader search order, and asReversed makes both passes
        // walk them last to first.
        val manifests = classLoader.getResources("META-INF/informer-commands.xml").toList().asReversed()

        deleteOldCommands(classLoader, manifests)

        val registrar = CommandRegistrar()

        manifests.forEach { manifest ->
            val ncc = InformerObjectSerializer.getInstance().deserialize(manifest.openStream()) as NotifyCommandsConfig
            registrar.registerCommands(classLoader, ncc)
        }
    }

    private fun deleteOldCommands(classLoader: ClassLoader, manifests: List<URL>) {
        val mboSet = MXServer.getMXServer().getMboSet("ISNOTIFYCOMMAND", MXServer.getMXServer().systemUserInfo)
        // These are the names of the commands currently stored, read before any deletion.
        val existingCommands = mboSet.asSequence().map { it.getString("NAME") }.toSet()

        val commandsProcessed = mutableSetOf<String>()

        manifests.forEach { manifest ->
            val ncc = InformerObjectSerializer.getInstance().deserialize(manifest.openStream()) as NotifyCommandsConfig
            ncc.commands.forEach { className ->
                try {
                    // Each listed class is instantiated only to read its name. Only
                    // ClassNotFoundException is caught, so other instantiation failures leave the
                    // commit hook.
                    val instance = classLoader.loadClass(className).getDeclaredConstructor().newInstance() as Command

                    if (instance.name != null && instance.name.isNotEmpty()) {
                        commandsProcessed += instance.name
                    }
                } catch (e: ClassNotFoundException) {
                    NotifyConstants.INFORMER_CLASSES_LOGGER.warn("Invalid class $className found in ${manifest.toURI()}.")
                }
            }
        }

        // For example, stored names {A, B, C} and manifests naming {A, C} leave {B} to delete.
        val commandsToDelete = existingCommands.minus(commandsProcessed)

        if (commandsToDelete.isNotEmpty()) {
            val msr = MXServer.getMXServer().getMboSet("ISNOTIFYCOMMAND", MXServer.getMXServer().systemUserInfo)
            // use closes the wrapper when the block exits.
            MboSetRemoteClosableWrapper(msr).use {
                // Names are quoted SQL literals, so embedded quotes are doubled
                msr.setWhere("name in (${commandsToDelete.joinToString(prefix = "'", separator = "', '", postfix = "'") { it.replace("'", "''") }})")
                // deleteAll marks every row matching the where clause, and save then writes those
                // deletions.
                msr.deleteAll()
                msr.save()
            }
        }
    }

}
