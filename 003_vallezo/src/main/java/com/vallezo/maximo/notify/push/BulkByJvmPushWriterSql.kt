/*
 * Supplies the writer's SQL for job outcomes on ispushqueue: success deletes the row. errorSql
 * resets active and inerror to 0 and clears host, node and threadname. stopSql sets inerror = 1
 * and leaves those claim fields in place. Both updates bind errorcount, errormsg, then
 * pushqueueid.
 */
package com.vallezo.maximo.notify.push

import com.vallezo.maximo.notify.queue.BulkByJvmWriterSql
import java.sql.Connection

abstract class BulkByJvmPushWriterSql : BulkByJvmWriterSql {
    override fun successSql() = "DELETE FROM ispushqueue WHERE pushqueueid = ?"
    override fun errorSql() = """
        UPDATE ispushqueue
        SET active = 0,
            inerror = 0,
            errorcount = ?, 
            errormsg = ?,
            host=null, 
            node=null, 
            threadname=null
        WHERE pushqueueid = ?
    """.trimIndent()

    override fun stopSql() = """
        UPDATE ispushqueue
        SET active = 0,
            inerror = 1,
            errorcount = ?, 
            errormsg = ?                 
        WHERE pushqueueid = ?
    """.trimIndent()

    override fun lock(connection: Connection, lockName: String) {
        // no-op
    }

    override fun unlock(connection: Connection, lockName: String) {
        // no-op
    }
}
