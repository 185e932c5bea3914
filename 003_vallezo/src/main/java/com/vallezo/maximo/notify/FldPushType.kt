/*
 * Keeps field flags on the owning record in step with the push type, both when the value changes
 * and when the record loads. Each path first clears the required flag on SENDERID and PASSWORD.
 * IOS then makes PASSWORD editable and required, and ANDROID locks USESANDBOX and PASSWORD.
 */
package com.vallezo.maximo.notify

import psdi.mbo.MboConstants
import psdi.mbo.MboValue
import psdi.mbo.MboValueAdapter
import psdi.util.MXException
import java.rmi.RemoteException

/**
 * When the push type changes, change fieldflags for related fields of interest.
 */
class FldPushType(mv: MboValue) : MboValueAdapter(mv) {

    @Throws(MXException::class, RemoteException::class)
    override fun action() {
        val mboValue = getMboValue()
        // A null push type leaves every flag as it was, including any required flags set earlier.
        if (mboValue.isNull) {
            return
        }
        val mbo = mboValue.mbo
        if (mbo != null) {
            // Resetting the required flags first means that switching from IOS to ANDROID drops
            // the PASSWORD requirement IOS had set.
            mbo.setFieldFlag(arrayOf("SENDERID", "PASSWORD"), MboConstants.REQUIRED, false)
            val string = mboValue.string
            when (string) {
                "IOS" -> {
                    mbo.setFieldFlag("PASSWORD", MboConstants.READONLY, false)
                    mbo.setFieldFlag("PASSWORD", MboConstants.REQUIRED, true)
                    mbo.setFieldFlag("USESANDBOX", MboConstants.READONLY, false)
                }
                "ANDROID" -> {
                    mbo.setFieldFlag("USESANDBOX", MboConstants.READONLY, true)
                    // Only a change to ANDROID clears the stored password, skipping access checks,
                    // before the field is made read-only.
                    mbo.setValueNull("PASSWORD", MboConstants.NOACCESSCHECK)
                    mbo.setFieldFlag("PASSWORD", MboConstants.READONLY, true)
                }
            }
        }
    }

    @Throws(MXException::class, RemoteException::class)
    override fun initValue() {
        super.initValue()
        val mboValue = getMboValue()
        if (mboValue.isNull) {
            return
        }
        val mbo = mboValue.mbo
        if (mbo != null) {
            mbo.setFieldFlag(arrayOf("SENDERID", "PASSWORD"), MboConstants.REQUIRED, false)
            val string = mboValue.string
            when (string) {
                "IOS" -> {
                    mbo.setFieldFlag("PASSWORD", MboConstants.READONLY, false)
                    mbo.setFieldFlag("PASSWORD", MboConstants.REQUIRED, true)
                    mbo.setFieldFlag("USESANDBOX", MboConstants.READONLY, false)
                }
                "ANDROID" -> {
                    mbo.setFieldFlag("USESANDBOX", MboConstants.READONLY, true)
                    // On load the password is locked but not cleared, so a stored value stays as
                    // it is.
                    mbo.setFieldFlag("PASSWORD", MboConstants.READONLY, true)
                }
            }
        }
    }
}
