/*
 * Field class for a user id chosen from the users registered in ISNOTIFYUSER for the owning
 * record's NOTIFYID. The lookup list offers those rows, and validate rejects users who are not
 * among them. action keeps the companion NOTIFYUSERID field pointing at the unique id of the
 * matching ISNOTIFYUSER row, or sets it to null.
 */
package com.vallezo.maximo.notify.virtual

import psdi.mbo.MboRemote
import psdi.mbo.MboSetRemote
import psdi.mbo.MboValue
import psdi.mbo.MboValueAdapter
import psdi.mbo.SqlFormat
import psdi.util.MXApplicationException

class FldRelatedUserId(mbv: MboValue?) : MboValueAdapter(mbv) {

    override fun hasList(): Boolean = true

    /**
     * Without an owner there is no NOTIFYID to filter on, so no list is returned.
     */
    override fun getList(): MboSetRemote? {
        return mboValue.mbo.owner?.let {
            val sqf = SqlFormat("notifyid = :1").apply { setLong(1, it.getLong("NOTIFYID")) }
            mboValue.mbo.getMboSet("\$isnotifyuserlist", "ISNOTIFYUSER", sqf.format())
        }
    }

    override fun setValueFromLookup(sourceMbo: MboRemote?) {
        sourceMbo?.let {
            mboValue.setValue(it.getString("USERID"))
        }
    }

    override fun initValue() {
        super.initValue()
        // The user id is read through the NOTIFYUSER relationship, and only when the record has a
        // NOTIFYUSERID field.
        getMboValue("NOTIFYUSERID")?.also { mboValue.setValue(mboValue.mbo.getString("NOTIFYUSER.USERID"), 11L) }
    }

    override fun action() {
        super.action()
        if (mboValue != null) {
            // we have a user value
            mboValue.mbo.owner?.let {
                // we can get the root notification
                val sqf = SqlFormat("userid = :1 and notifyid = :2").apply {
                    setObject(1, "ISNOTIFYUSER", "USERID", mboValue.string)
                    setLong(2, it.getLong("NOTIFYID"))
                }
                // we should have a parent informer record
                val notifyUser = mboValue.mbo.getMboSet("\$isnotifyuser", "ISNOTIFYUSER", sqf.format()).also(
                        MboSetRemote::reset)
                // When rows match, the unique id of the first row is stored. For example, user ABC
                // registered on notification 42 is linked to that registration row.
                if (!notifyUser.isEmpty) {
                    // set the informer record
                    getMboValue("NOTIFYUSERID").setValue(notifyUser.getMbo(0).uniqueIDValue)
                } else {
                    // clear parent USER record
                    getMboValue("NOTIFYUSERID").setValueNull()
                }
            } ?: getMboValue("NOTIFYUSERID").setValueNull()
        }
        if (mboValue == null) {
            getMboValue("NOTIFYUSERID").setValueNull()
        }
    }

    override fun validate() {
        // need to check the user is an informer
        mboValue.mbo.owner?.let {
            // we can get the root notification
            val notifyid = it.getLong("NOTIFYID")
            val sqf = SqlFormat("userid = :1 and notifyid = :2").apply {
                setObject(1, "ISNOTIFYUSER", "USERID", mboValue.string)
                setLong(2, notifyid)
            }
            // A user with no registration row for this NOTIFYID is rejected with an error that
            // names the user and the notification's NOTIFYNUM. super.validate runs only once this
            // check passes, and records without an owner skip the check.
            if (mboValue.mbo.getMboSet("\$isnotifyuser", "ISNOTIFYUSER", sqf.format()).also(MboSetRemote::reset).isEmpty) {
                val sql = SqlFormat("notifyid = :1").apply { setLong(1, notifyid) }
                val notify = mboValue.mbo.getMboSet("\$isnotify", "ISNOTIFY", sql.format()).also(MboSetRemote::reset)
                throw MXApplicationException("informer", "invalidInformerUser",
                        arrayOf(mboValue.string, notify.getMbo(0).getString("NOTIFYNUM")))
            }
        }
        super.validate()
    }

}
