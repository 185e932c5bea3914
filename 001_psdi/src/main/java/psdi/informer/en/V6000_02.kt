/*
 * Upgrade step with two separate version gates. It clears preload content when upgrading from
 * before 5.8.0. It migrates user references to a new USERID column when upgrading from 5.8.2 or
 * earlier. The migration first installs USERID definitions for six objects from the V6000 manifest
 * and calls runConfigRestoreAndDrop. It then fills USERID from USERNAME or from MAXUSER by
 * LOGINID, and deletes rows whose login has no user.
 */
package psdi.informer.en

import com.vallezo.informer.installer.AttributeDefinitionInstaller
import com.vallezo.informer.installer.loadManifest
import org.jdbi.v3.core.kotlin.mapTo
import java.io.PrintStream
import java.sql.Connection
import java.util.HashMap

@Suppress("ClassName", "unused")
class V6000_02(con: Connection, params: HashMap<String, String>, ps: PrintStream): BaseUpgrade(con, params, ps) {
    override fun process() {
        previousSemVer()?.let { oldSemVer ->
            if (oldSemVer < semVer("5.8.0")) {
                clearPreloadContent()
            }

            // Unlike the strict check above, this one uses <=, so 5.8.2 itself migrates; a
            // previous version of 5.7.9 passes both gates.
            if (oldSemVer <= semVer("5.8.2")) {
                migrateUserIds()
            }
        }
    }

    private fun clearPreloadContent() {
        // remove all preload content and reset the PRELOADVER attribute configuration
        val purged = jdbi.withHandle {
            // Deletes every row of ISCATPREPAGE, and the returned count is printed.
            it.createUpdate("DELETE FROM iscatprepage").execute()
        }
        out.println("$purged records removed from ISCATPREPAGE.")
        jdbi.useHandle {
            // Clears the sameas links on the PRELOADVER attribute configuration and sets changed
            // to 'Y' for that row.
            it.execute("""UPDATE maxattributecfg 
SET sameasobject = NULL , sameasattribute = NULL , changed = 'Y'
WHERE objectname = 'ISCATPREPAGE' AND attributename = 'PRELOADVER'""")
        }
    }

    private fun migrateUserIds() {
        // The type arguments are explicit because the block's result is the list of table names
        // needing the USERNAME copy; the attribute installs and runConfigRestoreAndDrop run before
        // that query.
        jdbi.withHandle<List<String>, Exception> {
            out.println("Creating USERID attributes.")
            val manifest = loadManifest("/isinf/install/V6000/isinformer_manifest.json")
            for (objectName in listOf("ISNOTIFYUSER", "ISCOMMANDHISTORY", "ISPUSHDEVICE", "ISSESSIONHISTORY", "ISUSERNOTIFICATION", "ISNOTIFYCOMMANDLOG")) {
                // A missing object or USERID definition throws and ends the migration at that
                // object; installs already done for earlier objects in the list remain.
                val objectDefinition = manifest.objects?.firstOrNull { it.objectName == objectName }
                    ?: throw IllegalArgumentException("Definition of $objectName not found in manifest")
                val attrDefinition = objectDefinition.attributes.firstOrNull { it.attribute == "USERID" }
                    ?: throw IllegalArgumentException("Definition of USERID for $objectName not found in manifest")
                AttributeDefinitionInstaller(it, driver, out, objectDefinition, ArrayList()).install(attrDefinition)
            }

            runConfigRestoreAndDrop()

            out.println("Migrating UserIds.")
            // Returns only those of the three tables whose MAXATTRIBUTE still lists USERNAME, so
            // the copy below is issued only where that attribute is defined.
            it.createQuery("""SELECT objectname 
FROM maxobject o
WHERE objectname IN ('ISNOTIFYCOMMANDLOG', 'ISSESSIONHISTORY', 'ISCOMMANDHISTORY')
   AND EXISTS (SELECT * 
               FROM maxattribute a 
               WHERE o.objectname = a.objectname 
                 AND a.attributename = 'USERNAME')""")
                .mapTo<String>()
                .list()
        }
            .forEach { tableName ->
                jdbi.useHandle {
                    // The table name is placed in the SQL text because identifiers cannot be
                    // bound, and each table is updated on its own handle.
                    it.createUpdate("UPDATE $tableName SET userid = username").execute()
                }
            }

        jdbi.withHandle<List<String>, Exception> {
            it.createQuery("""SELECT objectname 
FROM maxobject o
WHERE objectname IN ('ISNOTIFYUSER', 'ISPUSHDEVICE', 'ISUSERNOTIFICATION')
   AND EXISTS (SELECT * 
               FROM maxattribute a 
               WHERE o.objectname = a.objectname 
                 AND a.attributename = 'LOGINID')""")
                .mapTo<String>()
                .list()
        }
            .forEach { tableName ->
                jdbi.useHandle {
                    // The EXISTS condition limits the update to rows with a matching MAXUSER
                    // login, so unmatched rows are left for the delete below.
                    it.createUpdate("""
                    UPDATE $tableName t 
                    SET USERID = (SELECT userid FROM maxuser u WHERE t.loginid = u.LOGINID)
                    WHERE EXISTS (SELECT * FROM maxuser u WHERE t.loginid = u.loginid)
                """.trimIndent()).execute()
                }
                jdbi.useHandle {
                    // Removes rows whose LOGINID matches no MAXUSER row, including rows with a
                    // null LOGINID, because the comparison never holds for null.
                    it.createUpdate("""
                    DELETE FROM $tableName t
                    WHERE NOT EXISTS (SELECT * FROM maxuser u WHERE t.loginid = u.loginid)
                """.trimIndent()).execute()
                }
            }
    }
}
