/*
 * Holds the DB2-specific catalog queries for the installer's database driver. It fetches the next
 * value of a named sequence, checks whether a table or column exists in the SYSIBM catalog for the
 * schemaName held by BaseDriver, and picks a default tablespace. Every method runs on a Handle
 * supplied by the caller and neither opens nor closes it.
 */
package com.vallezo.informer.installer.driver

import org.jdbi.v3.core.Handle
import org.jdbi.v3.core.kotlin.mapTo

class Db2Driver(schemaName: String): BaseDriver(schemaName) {
    override fun dbmsType() = DatabaseType.DB2

    override fun nextSequence(handle: Handle, sequenceName: String): Long {
        // The sequence name is placed into the SQL text rather than bound, because an identifier
        // cannot be a bind parameter; one() requires exactly one row back.
        val selectSql = "select NEXT VALUE FOR $sequenceName from SYSIBM.SYSDUMMY1"
        return handle.createQuery(selectSql).mapTo<Long>().one()
    }

    /**
     * Both names are compared with exact equality against the catalog, so a table of the same name
     * owned by another creator gives false. findOne yields an empty Optional when no row matches,
     * which becomes false.
     */
    override fun tableExists(handle: Handle, tableName: String): Boolean {
        return handle.createQuery("""
                SELECT 1 
                FROM SYSIBM.systables 
                WHERE "TYPE" = 'T' 
                  AND name = :tablename
                  AND creator = :schemaName
                """)
            .bind("schemaName", schemaName)
            .bind("tablename", tableName)
            .mapTo<String>()
            .findOne()
            .isPresent
    }

    /**
     * The column counts only when tbname, name and tbcreator all match, so a column of that name
     * in a same-named table of another schema is not reported.
     */
    override fun tableColumnExists(handle: Handle, tableName: String, columnName: String): Boolean {
        return handle.createQuery("""
                SELECT 1 
                FROM SYSIBM.syscolumns 
                WHERE tbname = :tablename 
                  AND name = :column
                  AND tbcreator = :schemaName
                """)
            .bind("schemaName", schemaName)
            .bind("tablename", tableName)
            .bind("column", columnName)
            .mapTo<String>()
            .findOne()
            .isPresent
    }

    /**
     * Runs up to four candidate queries in order and returns the first tablespace name found. The
     * first and third add the ALNDOMAIN filter and run only when that table exists; the second and
     * fourth are the unfiltered forms. If all four return nothing, it throws.
     */
    override fun fetchDefaultStoragePartition(handle: Handle): String {
        var rc: String? = null
        val query = "select tbspace from syscat.tablespaces where datatype = 'A' and bufferpoolid != 1"
        // Limits candidates to tablespaces listed as values of the DBSTORAGEPARTITION domain, and
        // is only appended once ALNDOMAIN is known to exist in the schema.
        val alnDomainSuffix = " and tbspace in (select value from alndomain where domainid = 'DBSTORAGEPARTITION')"
        val fallbackQuery = "select tbspace from syscat.tablespaces where datatype = 'A' and tbspaceid > 0 and dbpgname = 'IBMDEFAULTGROUP'"

        // Looks for an ALNDOMAIN table under this schema, because the subquery in alnDomainSuffix
        // reads that table.
        val hasALNDomain =
            handle.createQuery("select 1 from sysibm.systables where name = 'ALNDOMAIN' and creator = :schemaName")
                .bind("schemaName", schemaName)
                .mapTo<Int>()
                .findOne()
                .isPresent

        // try each candidate query in turn until a tablespace is found
        if (hasALNDomain) {
            // Ordering by TBSPACE and taking the first row makes the choice deterministic: if
            // TS_DATA and USERSPACE1 both qualify, TS_DATA is returned.
            rc = handle.createQuery("$query $alnDomainSuffix order by TBSPACE")
                .mapTo<String>()
                .findFirst()
                .orElse(null)
        }

        if (rc == null) {
            rc = handle.createQuery("$query order by TBSPACE")
                .mapTo<String>()
                .findFirst()
                .orElse(null)
        }

        if (rc == null && hasALNDomain) {
            rc = handle.createQuery("$fallbackQuery $alnDomainSuffix order by TBSPACE")
                .mapTo<String>()
                .findFirst()
                .orElse(null)
        }

        if (rc == null) {
            rc = handle.createQuery("$fallbackQuery order by TBSPACE")
                .mapTo<String>()
                .findFirst()
                .orElse(null)
        }

        if (rc == null) {
            throw IllegalStateException("Unable to determine default storage partition.")
        }

        return rc
    }
}
