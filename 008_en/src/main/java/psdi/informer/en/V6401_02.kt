/*
 * Adds two yes-or-no queue properties for notification and catalog claiming, each typed "YORN"
 * with default "0". It first collects the PropertyDefinition objects in a list, then hands each to
 * a PropertyDefinitionInstaller that uses a single jdbi handle.
 */
package psdi.informer.en

import com.vallezo.informer.installer.PropertyDefinitionInstaller
import com.vallezo.informer.installer.model.PropertyDefinition

class V6401_02(con: java.sql.Connection, params: java.util.HashMap<String,String>, ps: java.io.PrintStream) : BaseUpgrade(con, params, ps) {

    override fun process() {
        val props = mutableListOf<PropertyDefinition>()

        props.add(
            PropertyDefinition(
                "informer.queue.serializeClaiming.notification",
                "Whether the notification queue processor should claim jobs in serializing mode.",
                "YORN",
                "0"
            )
        )

        props.add(
            PropertyDefinition(
                "informer.queue.serializeClaiming.catalog",
                "Whether the catalog queue processor should claim jobs in serializing mode.",
                "YORN",
                "0"
            )
        )

        // The installer is built once for the handle and installs the properties in the order they
        // were added.
        jdbi.useHandle<Exception> { handle ->
            val installer = PropertyDefinitionInstaller(handle, driver, out)
            props.forEach { prop ->
                installer.install(prop)
            }
        }
    }
}
