/*
 * Loads the NOTIFY application's APPMENU entries from the database, moves the GENSQLITE entry
 * under MAIN, and reinstalls the list through the same MenuDefinitionInstaller and handle.
 */
package psdi.informer.en

import com.vallezo.informer.installer.MenuDefinitionInstaller
import com.vallezo.informer.installer.model.ApplicationDefinition

class V6401_03(con: java.sql.Connection, params: java.util.HashMap<String,String>, ps: java.io.PrintStream) : BaseUpgrade(con, params, ps) {

    override fun process() {
        val applicationDefinition = ApplicationDefinition( appname = "NOTIFY", presentation = "")
        jdbi.useHandle<Exception> { handle ->
            val installer = MenuDefinitionInstaller(handle, driver, out, applicationDefinition, "APPMENU")
            val menus = installer.loadFromDatabase().toMutableList()

            // Move the GENSQLITE entry under the MAIN menu
            val idx = menus.indexOfFirst { it.keyvalue == "GENSQLITE" }
            // A GENSQLITE entry must exist; without one, idx is -1 and this index throws.
            var gensqlMainmenu = menus[idx]
            gensqlMainmenu = gensqlMainmenu.copy(mainmenu = "MAIN")
            menus[idx] = gensqlMainmenu

            // The full list is passed back, not only the changed entry.
            installer.install(menus)
        }
    }
}
