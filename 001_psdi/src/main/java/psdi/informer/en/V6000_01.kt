/*
 * Upgrade step that runs only when the previous version is older than 5.7.3. It deletes duplicate
 * rows from ISCOMMANDHISTORY and ISNOTIFYGROUP, keeping the lowest id in each group, and then
 * drops only the ISCOMMANDHISTORY indexes listed in the V6000 graveyard definition. The three
 * steps run in a fixed order, each on its own handle from the inherited jdbi.
 */
package psdi.informer.en

import com.vallezo.informer.installer.GraveyardRemover
import com.vallezo.informer.installer.loadGraveyard
import com.vallezo.informer.installer.model.ObjectChildRemoval
import java.io.PrintStream
import java.sql.Connection
import java.util.HashMap

@Suppress("unused", "ClassName")
class V6000_01(con: Connection, params: HashMap<String, String>, ps: PrintStream): BaseUpgrade(con, params, ps) {
    override fun process() {
        // The == true comparison turns a null previous version into false, so nothing runs then;
        // 5.7.2 runs all three steps, while 5.7.3 runs none.
        if (previousSemVer()?.let { it < semVer("5.7.3") } == true) {
            cleanupDuplicateGuidsInHistory()
            cleanupDuplicateGroups()
            removeCommandHistoryIndex()
        }
    }
    private fun cleanupDuplicateGuidsInHistory() {
        // Keeps the row with the smallest COMMANDHISTORYID for each GUID: if ids 4, 9 and 12 share
        // a GUID, 9 and 12 are deleted. Rows with a null GUID never satisfy a.guid = c.guid, so
        // they stay.
        val purgedDuplicates = jdbi.withHandle { handle ->
            handle.createUpdate("""delete
from iscommandhistory a
where exists (select * 
              from ISCOMMANDHISTORY c 
              where a.guid = c.guid and a.COMMANDHISTORYID <> c.COMMANDHISTORYID)
  and COMMANDHISTORYID not in (select min(COMMANDHISTORYID) 
              from ISCOMMANDHISTORY c 
              where a.guid = c.guid)""").execute()
        }
        // execute() returns the number of affected rows, so the message is printed only when
        // something was deleted.
        if (purgedDuplicates > 0) {
            out.println("Duplicate entries for the same GUID were found in Command history; $purgedDuplicates duplicate records were purged.")
        }
    }
    private fun cleanupDuplicateGroups() {
        // Uses the same pattern as the history cleanup, with duplicates keyed on the GROUPNAME and
        // NOTIFYID pair and the smallest NOTIFYGROUPID kept.
        val numPurged = jdbi.withHandle { handle ->
            handle.createUpdate("""delete from isnotifygroup a
where exists (select * 
              from isnotifygroup b 
              where a.NOTIFYGROUPID <> b.NOTIFYGROUPID 
                and a.GROUPNAME = b.GROUPNAME 
                and a.NOTIFYID = b.NOTIFYID)
and NOTIFYGROUPID not in (select min(NOTIFYGROUPID) 
                          from isnotifygroup b 
                          where a.GROUPNAME = b.GROUPNAME 
                          and a.NOTIFYID = b.NOTIFYID)""").execute()
        }
        if (numPurged > 0) {
            out.println("Duplicate Profile Groups were identified; $numPurged duplicate records were purged.")
        }
    }
    private fun removeCommandHistoryIndex() {
        // remove only the ISCOMMANDHISTORY indices through the graveyard remover
        val graveyard = loadGraveyard("/isinf/install/V6000/isinformer_graveyard.json")
        val commandHistoryObjectShrink = graveyard.firstOrNull { it is ObjectChildRemoval && it.objectName == "ISCOMMANDHISTORY" } as ObjectChildRemoval

        // Copies the entry with its second and fourth values set to null, keeping only the object
        // name and indices, so the remover drops the indexes and nothing else on that object.
        val justIndexCommandHistoryObjectShrink = commandHistoryObjectShrink.copy(commandHistoryObjectShrink.objectName, null, commandHistoryObjectShrink.indices, null)
        jdbi.useHandle { handle ->
            handle.begin()
            GraveyardRemover(handle, driver, out).remove(justIndexCommandHistoryObjectShrink)
            handle.commit()
        }

    }
}
