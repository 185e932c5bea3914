/*
 * Builds a SQLite file holding one profile's catalog data and stores it back in Maximo as a
 * Base64-encoded resource. generateDatabase creates a temp file, creates catalog_table and one
 * table per catalog, and caches each catalog's attribute mappings in catalogMappings. It then
 * fills each catalog table through populateCatalogTable, which reads those cached mappings, so the
 * mappings for a catalog must exist before that method is called. uploadDatabase takes the
 * finished file and adds it as a new NOTIFYRESOURCE row.
 */
package com.vallezo.maximo.notify.sqlite

import com.vallezo.maximo.notify.util.ConnectionCloseableWrapper
import com.vallezo.maximo.notify.util.NotifyConstants
import com.vallezo.maximo.notify.util.PropUtil
import com.vallezo.maximo.notify.util.ResultSetCloseableWrapper
import com.vallezo.maximo.notify.util.StatementCloseableWrapper
import com.vallezo.maximo.notify.util.codec.Base64
import com.vallezo.maximo.util.MboSetIterator
import com.vallezo.maximo.util.MboSetLowMemIterator

import java.io.File
import java.io.FileInputStream
import java.sql.SQLException
import java.sql.Statement

import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import org.apache.commons.io.IOUtils

import psdi.mbo.MboConstants
import psdi.mbo.MboRemote
import psdi.mbo.SqlFormat
import psdi.server.MXServer

class SqliteDatabaseGenerator(private val profile: MboRemote) {
    /**
     * Keyed by catalog name. It is filled while the tables are created and read with !! during
     * population, so a catalog that was not mapped first fails with a NullPointerException.
     */
    private val catalogMappings = mutableMapOf<String, Map<String, AttributeMapping>>()

    fun generateDatabase(langCode: String): File {
        // retrieve all catalogs for profile ordered by catalog name
        val catalogs = profile.getMboSet("CATALOG")
        // Ordering by name makes the per-catalog tables get created in catalog-name order.
        catalogs.setOrderBy("CATALOG")

        // create db instance and generate all tables
        val rc = createDatabaseFile()
        SqliteTableGenerator.createCatalogTable(rc)
        for (catalog in MboSetIterator<MboRemote>(catalogs)) {
            val catalogName = catalog.getString("CATALOG");

            // The mapping is stored before the table is created, so the same mapping drives both
            // the table schema and the later inserts.
            catalogMappings[catalogName] = MaximoSqliteAttributeMapper.createCatalogMappings(catalog)
            SqliteTableGenerator.createTableForCatalog(rc, catalogName, catalogMappings[catalogName]!!)
        }

        // populate each catalog table in its own coroutine
        runBlocking {
            // runBlocking without a dispatcher runs every launched child on the calling thread.
            // Because populateCatalogTable never suspends, the catalogs are filled one after
            // another. runBlocking returns only after all children finish, and a failure in one
            // child cancels the rest and is rethrown here.
            for (catalog in MboSetIterator<MboRemote>(profile.getMboSet("CATALOG"))) {
                launch {
                    populateCatalogTable(rc, catalog, langCode)
                }
            }
        }

        // The file stays on disk and is returned to the caller, who can pass it to uploadDatabase.
        return rc
    }

    fun uploadDatabase(dbFile: File, langCode: String) {
        val resourceSet = profile.getMboSet("NOTIFYRESOURCE");
        val resource = resourceSet.add();
        resource.setValue("CREATEDATE", MXServer.getMXServer().getDate(), MboConstants.NOACCESSCHECK);
        resource.setValue("RESOURCETYPE", "DATABASE", MboConstants.NOVALIDATION_AND_NOACCESSCHECK);
        resource.setValue("LANGCODE", langCode, MboConstants.NOVALIDATION_AND_NOACCESSCHECK);
        // The resource name is the profile's NOTIFYNUM, which is also the prefix of the temp file.
        resource.setValue("NAME", profile.getString("NOTIFYNUM"), MboConstants.NOACCESSCHECK);

        // base 64 encode the file and upload to maximo
        val data = FileInputStream(dbFile).use { IOUtils.toByteArray(it) }
        resource.setValue("DATA", Base64.encodeBase64String(data), MboConstants.NOACCESSCHECK)
        resourceSet.save()
    }

    private fun createDatabaseFile(): File {
        // File.createTempFile needs a prefix of at least three characters, so a NOTIFYNUM shorter
        // than that throws IllegalArgumentException.
        return File.createTempFile(profile.getString("NOTIFYNUM"), ".sqlite")
    }

    internal fun populateCatalogTable(dbFile: File, catalog: MboRemote, langCode: String) {
        val prop = PropUtil.getProp("informer.catalog.xml.store");
        // A missing property gives null, which falls back to true. An explicit false switches to
        // MboRecordInserter.
        val storeXml =
                prop?.asBoolean() ?: true // true if the flag is set to true, or if it is not set at all

        // Each call opens its own connection, and the wrapper's use closes it even when an
        // exception escapes.
        val connection = openConnection(dbFile)
        ConnectionCloseableWrapper(connection).use {
            val profileName = catalog.getString("NOTIFY.NOTIFYNUM")
            val catalogName = catalog.getString("CATALOG")
            val catalogTable = mutableMapOf<String, Long>()
            // Each new catalog_table row starts with device_id -1 and zeroed counters.
            // RETURN_GENERATED_KEYS lets the new row id be read back.
            val insertStatement = connection.prepareStatement(
                    "insert into catalog_table (name, notification_name, partition, device_id, is_more_record, position, update_sequence, count) values (?, ?, ?, -1, 0, 0, 0, 0)",
                    Statement.RETURN_GENERATED_KEYS
            )
            StatementCloseableWrapper(insertStatement).use {

                // Each data row adds 1 to count and position and stores its SEQUENCE. For example,
                // after three rows in one partition, count is 3 and update_sequence holds the
                // third row's SEQUENCE.
                val updateStatement = connection.prepareStatement(
                        "UPDATE catalog_table SET count = count + 1, position = position + 1, last_update_date = datetime(), update_sequence = ? where client_id = ?"
                )
                StatementCloseableWrapper(updateStatement).use {
                    val s = SqliteTableGenerator.generateSqlStatement(connection, catalogName, catalogMappings[catalogName]!!)
                    StatementCloseableWrapper(s).use {
                        val recordInserter: SqliteRecordInserter =
                                if (storeXml) {
                                    XmlRecordInserter(catalog, s, catalogMappings[catalog.getString("CATALOG")]!!)
                                } else {
                                    MboRecordInserter(catalog, s, catalogMappings[catalog.getString("CATALOG")]!!)
                                }

                        // get filter to retrieve data of profile to include ISCATALOGDATA records
                        val sf = SqlFormat("LANGCODE = :1");
                        // langCode is bound as the type of the ISCATALOGDATA.LANGCODE attribute.
                        sf.setObject(1, "ISCATALOGDATA", "LANGCODE", langCode);

                        // select records for catalog
                        val catalogData = catalog.getMboSet("CATALOGDATA")
                        catalogData.setWhere(sf.format())
                        catalogData.setLogLargFetchResultDisabled(true)

                        var recordInserted = false
                        for (mboRemote in MboSetLowMemIterator<MboRemote>(catalogData)) {
                            val partitionName = mboRemote.getString("PARTITIONNAME")
                            // Example key: "P1:ASSET:EAST". Profile and catalog do not change
                            // within a call, so in effect there is one key per partition.
                            val key = profileName + ':' + catalogName + ':'.toString() + partitionName

                            // insert first row when a new key set is found
                            if (!catalogTable.containsKey(key)) {
                                // The first row of a new partition inserts its catalog_table row
                                // and caches the generated id under the key.
                                insertStatement.setString(1, catalogName)
                                insertStatement.setString(2, profileName)
                                insertStatement.setString(3, partitionName)
                                insertStatement.execute()

                                val keys = insertStatement.generatedKeys
                                ResultSetCloseableWrapper(keys).use {
                                    if (keys.next()) {
                                        catalogTable[key] = keys.getLong(1)
                                    } else {
                                        // Without a generated id, later updates would have no row
                                        // to target, so the method aborts here.
                                        throw IllegalStateException("Unable to retrieve generated id")
                                    }
                                }
                                recordInserted = true
                            }

                            // The catalog_table counters are updated before the data row is
                            // inserted.
                            updateStatement.setLong(1, mboRemote.getLong("SEQUENCE"))
                            updateStatement.setLong(2, catalogTable[key]!!)
                            updateStatement.execute()

                            // insert catalogdata
                            try {
                                recordInserter.insert(mboRemote)
                            } catch (e: SQLException) {
                                // The catalog name and the row's unique id are logged, then the
                                // error is rethrown. The open statements and connection are still
                                // closed by their wrappers.
                                NotifyConstants.INFORMER_CRQP_LOGGER.error(
                                        "Error populating catalog table "
                                                + catalog.getString("CATALOG")
                                                + ".  ISCATALOGDATA id="
                                                + mboRemote.uniqueIDValue, e
                                )
                                throw e
                            }
                        }

                        // if no rows were inserted, ISCATALOGDATA returned nothing; add a placeholder row
                        if (!recordInserted) {
                            // The placeholder row has a null partition, so a catalog with no data
                            // still gets an entry in catalog_table.
                            insertStatement.setString(1, catalogName)
                            insertStatement.setString(2, profileName)
                            insertStatement.setString(3, null)
                            insertStatement.execute()
                        }
                    }
                }
            }
        }
    }
}
