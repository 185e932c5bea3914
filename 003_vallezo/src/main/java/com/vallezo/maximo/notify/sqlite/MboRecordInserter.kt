package com.vallezo.maximo.notify.sqlite

import com.vallezo.maximo.notify.util.MboInterface
import com.vallezo.maximo.notify.util.MboSetRemoteClosableWrapper
import java.sql.PreparedStatement
import java.util.UUID
import psdi.mbo.Mbo
import psdi.mbo.MboRemote
import psdi.server.MXServer

/**
 * Inserts Mbo records into the sqlite database.
 */
class MboRecordInserter(catalog: MboRemote,
                        statement: PreparedStatement,
                        attributes: Map<String,AttributeMapping>
) :
    SqliteRecordInserter(catalog,statement,attributes) {

    /**
     * Look up the Mbo for the catalog record and insert its values into the sqlite database.
     */
     override fun insert(isCatalogData: MboRemote) {
        if (!isCatalogData.getBoolean("INSCOPE"))
            return
        val mboName = catalog.getString("OBJECTNAME")
        val server = MXServer.getMXServer()
        val userInfo = server.systemUserInfo
        val mboServerInterface = MboInterface.obtain(userInfo)
        // Each insert opens its own set as the system user; the wrapper closes it when use ends,
        // even if binding or execution throws.
        val clientMbo = mboServerInterface.getNewMboSet(mboName,null,false)
        val wrappedMboSet = MboSetRemoteClosableWrapper(clientMbo)
        wrappedMboSet.use {
            val userData = clientMbo.getMboForUniqueId(isCatalogData.getLong("RECORDID"))
            // A record id that no longer resolves is skipped, so no row is written.
            if(userData != null) {
                //Generate a new ID for the sqlite row and store the record id alongside it
                statement.setString(1, UUID.randomUUID().toString())
                // Parameters 1 and 2 are always the new row id and the Maximo record id.
                statement.setLong(2,isCatalogData.getLong("RECORDID"))
                attributes.forEach { (key, mapping ) -> bindMboValue(statement,mapping, (userData as Mbo).getMboValue(key)) }
                //Execute the insert.
                statement.execute()
            }

        }
    }

}
