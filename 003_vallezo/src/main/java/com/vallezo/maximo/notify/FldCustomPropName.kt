/*
 * Validates and fills a field that names a MAXUSER attribute used as a custom property. Validation
 * rejects a name already held by another record in the same set, or one not found among MAXUSER
 * attributes. The action step copies that attribute's title into TITLE. The lookup lists
 * MAXATTRIBUTECFG rows for MAXUSER and stores the chosen ATTRIBUTENAME.
 */
package com.vallezo.maximo.notify

import com.vallezo.maximo.notify.util.asSequence
import com.vallezo.maximo.notify.util.getNaryMboValueInfo

import java.rmi.RemoteException

import psdi.mbo.MboConstants
import psdi.mbo.MboRemote
import psdi.mbo.MboSetRemote
import psdi.mbo.MboValue
import psdi.mbo.MboValueAdapter
import psdi.mbo.SqlFormat
import psdi.util.MXApplicationException
import psdi.util.MXException

class FldCustomPropName(mv :MboValue): MboValueAdapter(mv){
    @Throws(MXException::class, RemoteException::class)
    override fun validate() {
        val thisMbo = mboValue.getMbo();
        val owner = thisMbo.getOwner();

        // Checks run only when the record has an owner, so a record with no owner passes
        // validation unchecked.
        if (owner != null) {
            val thisValue = mboValue.getString().trim();
            val thisMboSet = thisMbo.getThisMboSet();
            // The comparison with other records' NAME ignores case, so "Email" and "EMAIL"
            // collide, and the first match throws at once.
            thisMboSet
                    .asSequence()
                    .filter { mbo -> thisMbo != mbo && thisValue.equals(mbo.getString("NAME"), true); }
                    .forEach { mbo ->
                        val ss = arrayOf("custom property name", thisValue);
                        throw MXApplicationException("informer", "duplicateName", ss);
                    };
             // A null result from the lookup means the name is not an attribute of MAXUSER.
             getNaryMboValueInfo("MAXUSER", thisValue) ?: let{
                 val ss = arrayOf(thisValue, "MAXUSER");
                 throw MXApplicationException("informer", "invalidObjectAttribute", ss);
            }
        }
    }

    override fun action() {
        super.action()
        // An unknown name leaves TITLE as it was.
        getNaryMboValueInfo("MAXUSER", mboValue.getString().trim())?.let{
            getMboValue("TITLE").setValue(it.title, MboConstants.NOACCESSCHECK)
        }
    }

    override fun hasList(): Boolean {
        return true
    }
    @Throws(MXException::class, RemoteException::class)

    override fun setValueFromLookup(sourceMbo: MboRemote) {
        mboValue.setValue(sourceMbo.getString("ATTRIBUTENAME"));
    }
    @Throws(RemoteException::class, MXException::class)

    override fun getList(): MboSetRemote {
        val format = SqlFormat("objectname=:1");
        format.setObject(1, "MAXATTRIBUTECFG", "OBJECTNAME", "MAXUSER");
        return mboValue.mbo.getMboSet("\$maxattributecfg", "MAXATTRIBUTECFG", format.format())
    }


}
