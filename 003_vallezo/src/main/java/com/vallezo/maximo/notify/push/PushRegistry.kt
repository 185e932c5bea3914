/*
 * Builds a PushProvider from a PushReg record, choosing the delivery channel by its TYPE field, or
 * from a PushDevice by first finding the PushReg it belongs to. The device path searches the
 * device's owner chain for a record named ISPUSHREG and otherwise follows the PUSHREG
 * relationship, so both paths end in getPushProvider.
 */
package com.vallezo.maximo.notify.push

import com.vallezo.maximo.notify.PushDevice
import com.vallezo.maximo.notify.PushReg
import com.vallezo.maximo.notify.err.InformerException
import com.vallezo.maximo.notify.util.ownerChain
import com.vallezo.push.message.Message.Channels
import java.rmi.RemoteException
import psdi.mbo.MboRemote
import psdi.util.MXException

object PushRegistry {
    @Throws(RemoteException::class, MXException::class)
    fun getPushProvider(pushReg: PushReg): PushProvider {
        // IOS honours the USESANDBOX flag, while ANDROID always passes false for it; any other
        // TYPE value raises an invalidConfig InformerException.
        return when (val type = pushReg.getString("TYPE")) {
            "IOS" -> PushService(Channels.iOS).let {
                PushProvider(it, pushReg.getLong("PUSHREGID"), pushReg.getString("APPNAME"), pushReg.getBoolean("USESANDBOX"))
            }
            "ANDROID" -> PushService(Channels.Android).let {
                PushProvider(it, pushReg.getLong("PUSHREGID"), pushReg.getString("APPNAME"), false)
            }
            else -> throw InformerException("invalidConfig", arrayOf("Unsupported push registration type: $type"))
        }
    }

    @Throws(RemoteException::class, MXException::class)
    fun getPushProviderFromDevice(pushDevice: PushDevice): PushProvider {
        // An owner already in memory is preferred, and the as? cast means an ISPUSHREG owner of
        // another class falls through to the relationship lookup.
        return (pushDevice.ownerChain().firstOrNull { it.name == "ISPUSHREG" } as? PushReg ?:
            (pushDevice as MboRemote).run {
                getMboSet("PUSHREG").getMbo(0)?.let {
                    if (it !is PushReg) {
                        throw InformerException("dataError", arrayOf("$this(${uniqueIDName}=${uniqueIDValue}) found a record of an unexpected type via its \"PUSHREG\" relationship. Expected ${PushReg::class.qualifiedName}, but found ${it::class.qualifiedName}."))
                    }
                    it
                } ?: throw InformerException("dataError", arrayOf("$this(${uniqueIDName}=${uniqueIDValue}) found no record via its \"PUSHREG\" relationship"))
            }).let {
                getPushProvider(it)
            }
    }
}
