/*
 * Stores message definitions as rows of the maxmessages table through a JDBI handle, with the
 * driver supplying new row ids, existence checks and the database type. Every row is addressed by
 * its group and key pair, which drop, updateDefinition, findMsgId and recordExists all filter on.
 * An insert derives a fresh msgid from the highest numeric id already stored under the prefix. An
 * update keeps the stored id's stem and replaces only its last character with the suffix.
 */
package com.vallezo.informer.installer

import com.vallezo.informer.installer.driver.BaseDriver
import com.vallezo.informer.installer.driver.DatabaseType
import com.vallezo.informer.installer.model.MessageDefinition
import org.jdbi.v3.core.Handle
import java.io.PrintStream

class MessageDefinitionInstaller(
    handle: Handle,
    driver: BaseDriver,
    out: PrintStream
) : BaseDefinitionInstaller<MessageDefinition>(handle, driver, out) {
    /**
     * Deletes by group and key and ignores the affected-row count, so a missing row is removed
     * silently.
     */
    override fun drop(definition: MessageDefinition) {
        out.println("Removing message ${definition.group}.${definition.key}.")

        handle.createUpdate(
            "delete from maxmessages where msggroup = :group and msgkey = :key"
        )
            .bind("group", definition.group)
            .bind("key", definition.key)
            .execute()
    }

    override fun validate(definition: MessageDefinition) {
        // The suffix is checked only when set; the prefix is always checked.
        definition.msgIdSuffix?.let { suffix ->
            validateUppercase(suffix.toString()) {
                "Message id suffix of ${definition.group}.${definition.key} must be uppercase."
            }
        }
        validateUppercase(definition.msgIdPrefix) {
            "Message id prefix of ${definition.group}.${definition.key} must be uppercase."
        }
    }

    override fun updateDefinition(definition: MessageDefinition) {
        out.println("Updating message ${definition.group}.${definition.key}.")

        // Without an explicit suffix, the last character of msgid is used, so an empty msgid would
        // throw here.
        val suffix = definition.msgIdSuffix ?: definition.msgid.last()
        // Keeps the stored number and replaces its final character, e.g. stored "BMX0012E" with
        // suffix 'W' gives "BMX0012W"; a changed prefix is not applied.
        val msgId = findMsgId(definition).dropLast(1) + suffix

        // title and buttontext are left as stored, and a null display method is written as
        // "MSGBOX".
        handle.createUpdate("""
            update maxmessages 
            set value=:value,
                displaymethod = :displaymethod, 
                options = :options,
                explanation = :explanation,
                adminresponse = :adminresponse,
                operatorresponse = :operatorresponse,
                systemaction = :systemaction,
                prefix = :prefix,
                msgid = :msgid
            where msggroup = :msggroup and msgkey = :msgkey
        """.trimIndent())
            .bind("msggroup", definition.group)
            .bind("msgkey", definition.key)
            .bind("value", definition.value)
            .bind("displaymethod", definition.displayMethod?.name ?: "MSGBOX")
            .bind("options", calculateOptions(definition.buttons))
            .bind("explanation", definition.explanation)
            .bind("adminresponse", definition.adminResponse)
            .bind("operatorresponse", definition.operatorResponse)
            .bind("systemaction", definition.systemAction)
            .bind("prefix", definition.idDisplayed.booleanToInt())
            .bind("msgid", msgId)
            .execute()
    }

    override fun installDefinition(definition: MessageDefinition) {
        out.println("Installing message ${definition.group}.${definition.key}.")

        // The primary key comes from the driver's MAXMESSAGES/MAXMESSAGESID sequence, and title,
        // buttontext and every crc and response column are inserted as null.
        handle
            .createUpdate("""
                insert into maxmessages (msggroup, msgkey, value, title, displaymethod, options, buttontext, maxmessagesid, msgid, explanation, adminresponse, operatorresponse, systemaction, prefix, otherscrc, response, valuecrc, explanationcrc, responsecrc, overlaidmsg)
                values (:msggroup, :msgkey, :value, null, :displaymethod, :options, null, :rowid, :msgid, :explanation, :adminresponse, :operatorresponse, :systemaction, :prefix, null, null, null, null, null, null)
            """.trimIndent())
            .bind("msggroup", definition.group)
            .bind("msgkey", definition.key)
            .bind("value", definition.value)
            .bind("displaymethod", definition.displayMethod?.name ?: "MSGBOX")
            .bind("options", calculateOptions(definition.buttons))
            .bind("rowid", driver.nextSequence(handle, "MAXMESSAGES", "MAXMESSAGESID"))
            .bind("msgid", calculateMsgId(definition))
            .bind("explanation", definition.explanation)
            .bind("adminresponse", definition.adminResponse)
            .bind("operatorresponse", definition.operatorResponse)
            .bind("systemaction", definition.systemAction)
            .bind("prefix", definition.idDisplayed.booleanToInt())
            .execute()
    }

    // Builds prefix + next free 4-digit number (after the highest existing one) + suffix.
    private fun calculateMsgId(definition: MessageDefinition) : String {
        val prefix = definition.msgIdPrefix
        val suffix = definition.msgIdSuffix ?: definition.msgid.last()

        // Both branches run the same query and differ only in the substring function name.
        // Positions are 1-based, so start :size = prefix length + 1 reads the four characters
        // right after the prefix, e.g. positions 4 to 7 for "BMX".
        val query = if (driver.dbmsType() == DatabaseType.SQL_SERVER)
            handle
                .createQuery("""
                    select substring(msgid, :size, 4) 
                    from maxmessages 
                    where msgid like :msgid 
                    order by substring(msgid, :size, 4) desc
                """.trimIndent())
                .bind("msgid", "$prefix%")
                .bind("size", prefix.length + 1)
                .mapTo(String::class.java)
        else
            handle
                .createQuery("""
                    select substr(msgid, :size, 4) 
                    from maxmessages 
                    where msgid like :msgid 
                    order by substr(msgid, :size, 4) desc
                """.trimIndent())
                .bind("msgid", "$prefix%")
                .bind("size", prefix.length + 1)
                .mapTo(String::class.java)

        // Rows are ordered descending as text, and rows whose slice is not all digits are skipped,
        // so the first remaining row is taken as the highest number.
        val result = query
            .filter { it.all(Char::isDigit) }
            .findFirst()

        // A highest value of "0041" gives 42; with no numeric match, numbering starts at 0.
        val maxId = if (result.isPresent) result.get().toInt() + 1 else 0

        // Pads to four digits, e.g. "BMX", 42, 'E' gives "BMX0042E"; values above 9999 print five
        // digits.
        return String.format("%s%04d%s", prefix, maxId, suffix)
    }

    /**
     * one() throws unless exactly one row matches the group and key.
     */
    private fun findMsgId(definition: MessageDefinition): String =
        handle
            .createQuery("""
                select msgid 
                from maxmessages 
                where msggroup = :msggroup 
                  and msgkey = :msgkey 
            """.trimIndent())
            .bind("msggroup", definition.group)
            .bind("msgkey", definition.key)
            .mapTo(String::class.java)
            .one()

    // Combines the button and icon names into the bit flags stored in maxmessages.options.
    private fun calculateOptions(buttons: List<String>): Int {
        // Each recognised name sets its own bit, and any other name is ignored. The match is
        // case-sensitive, repeats change nothing, and an empty list yields 0. For example, OK,
        // CANCEL and WARNING give 0x02 | 0x04 | 0x20 = 0x26 (38).
        var rc = 0

        if (buttons.contains("CLOSE")) rc = rc or 0x0001
        if (buttons.contains("OK")) rc = rc or 0x0002
        if (buttons.contains("CANCEL")) rc = rc or 0x0004
        if (buttons.contains("YES")) rc = rc or 0x0008
        if (buttons.contains("NO")) rc = rc or 0x0010
        if (buttons.contains("WARNING")) rc = rc or 0x0020
        if (buttons.contains("STOP")) rc = rc or 0x0040
        if (buttons.contains("EXCLAMATION")) rc = rc or 0x0080

        return rc
    }

    /**
     * Existence is tested on the same group and key pair used by every other statement here.
     */
    override fun recordExists(definition: MessageDefinition): Boolean = driver.recordExists(
        handle,
        "MAXMESSAGES",
        "MSGGROUP" to definition.group,
        "MSGKEY" to definition.key
    )
}
