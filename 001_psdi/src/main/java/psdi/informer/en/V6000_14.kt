/*
 * Upgrade step that, when upgrading from before 5.6.1, prints an explanation and then renames
 * MAXPROPVALUE rows from the misspelled LDAP searchbase property name to the correct one.
 */
package psdi.informer.en

import java.io.PrintStream
import java.sql.Connection
import java.util.HashMap

@Suppress("ClassName", "unused")
class V6000_14(con: Connection, params: HashMap<String, String>, ps: PrintStream): BaseUpgrade(con, params, ps) {
    override fun process() {
        // A null previous version makes the condition false, so nothing is printed or changed.
        if (previousSemVer()?.let { it < semVer("5.6.1") } == true) {
            val misspelledName = "informer.sercurity.ldap.searchbase"
            val correctName = "informer.security.ldap.searchbase"
            out.println("""
                Maximo System Property '$misspelledName' was misspelled in its default definition, and should have been '$correctName'.
                If a value is set for '$correctName', it will be retained and the misspelled version removed.
                If no value is set for '$correctName', the value of '$misspelledName' will be copied over to this new (correctly spelled) value.                    
            """.trimIndent())
            renameProperty(misspelledName, correctName)
        }
    }

    private fun renameProperty(misspelledName: String, correctName: String) {
        jdbi.useHandle {
            // A row is renamed only if no row with the correct name exists for the same SERVERNAME
            // and SERVERHOST, with null matching null. For example, a misspelled row and a correct
            // row that both have null for both columns leave the correct row's value in place, and
            // the misspelled row is not renamed.
            it.createUpdate("""UPDATE maxpropvalue a
   SET propname = :goodname
WHERE propname = :badname
   AND NOT EXISTS (SELECT * 
                   FROM maxpropvalue b 
                  WHERE b.propname = :goodname 
                    AND ((a.SERVERNAME IS NULL AND b.SERVERNAME  IS NULL) OR (a.SERVERNAME = b.SERVERNAME))
                    AND ((a.SERVERHOST IS NULL AND b.SERVERHOST  IS NULL) OR (a.SERVERHOST = b.SERVERHOST)))   """)
                .bind("goodname", correctName)
                .bind("badname", misspelledName)
                .execute()
        }
    }
}
