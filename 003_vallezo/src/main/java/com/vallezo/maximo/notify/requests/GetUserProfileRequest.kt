/*
 * Assembles a user profile for the session's user from Maximo business objects, running every
 * query as the system user. It loads the MAXUSER record, reads person and labor fields through
 * relationships and collects the user's group names. For each profile name in the session, it then
 * gathers option names granted through notification groups and evaluates each custom property name
 * against the user record. Each opened set is closed by its wrapper's use block.
 */
package com.vallezo.maximo.notify.requests

import com.vallezo.maximo.notify.security.SessionInfo
import com.vallezo.maximo.notify.util.MboInterface
import com.vallezo.maximo.notify.util.MboSetRemoteClosableWrapper
import com.vallezo.maximo.notify.util.NotifyFault
import com.vallezo.maximo.notify.util.asSequence
import com.vallezo.maximo.notify.util.getNaryMboValueAsString
import com.vallezo.maximo.notify.xml.UserProfile
import com.vallezo.maximo.notify.xml.UserProfileCustomProp
import com.vallezo.maximo.notify.xml.UserProfileOption

import java.rmi.RemoteException

import psdi.mbo.MboConstants
import psdi.mbo.SqlFormat
import psdi.server.MXServer
import psdi.util.MXApplicationException
import psdi.util.MXException

class GetUserProfileRequest(val session: SessionInfo) {

    @Throws(MXException::class, RemoteException::class, NotifyFault::class)
    fun invoke(): UserProfile {
        val mxServer = MXServer.getMXServer()

        val ui = mxServer.systemUserInfo

        // SqlFormat binds the session user id as a MAXUSER.USERID value instead of placing it
        // directly into the clause text.
        val userSqf = SqlFormat("userid = :1")
        userSqf.setObject(1, "MAXUSER", "USERID", session.userId)

        val userWhereClause = userSqf.format()

        val maxusers = MboInterface.obtain(ui).getNewMboSet("MAXUSER", userWhereClause, true)

        return MboSetRemoteClosableWrapper(maxusers).use {
            // An empty set, where getMbo(0) returns null, throws an application exception instead
            // of producing a partial profile.
            val maxuser = maxusers.getMbo(0) ?: throw MXApplicationException("system", "activedirectorysynchronizer02")

            val personid = maxuser.getString("PERSONID")
            // Dotted names follow relationships from MAXUSER to PERSON and then on to LABOR.
            val displayName = maxuser.getString("PERSON.DISPLAYNAME")
            val location = maxuser.getString("PERSON.LABOR.LABORCODE")

            val groups = ArrayList<String>()

            val groupUserSet = maxuser.getMboSet("GROUPUSER")

            groupUserSet.asSequence().forEach {
                groups.add(it.getString("GROUPNAME"))
            }

            val profile = UserProfile(displayName, personid, location, groups)
            profile.defSite = maxuser.getString("DEFSITE")
            profile.storeSite = maxuser.getString("STOREROOMSITE")
            profile.calendarType = maxuser.getString("PERSON.CALTYPE")
            profile.language = maxuser.getString("PERSON.LANGUAGE")
            profile.locale = maxuser.getString("PERSON.LOCALE")
            profile.timezone = maxuser.getString("PERSON.TIMEZONE")

            val options = ArrayList<UserProfileOption>()
            val customProps = ArrayList<UserProfileCustomProp>()

            // Each profile name runs two lookups. Options are deduplicated across all profiles,
            // but custom properties are appended per profile, so a property name used by two
            // profiles appears twice.
            for (profileName in session.profilesAsArray) {
                // The nested subqueries resolve the user's notification membership for this
                // profile number, so only that user's group rows are returned.
                val opsqf = SqlFormat("notifyuserid = (select notifyuserid from isnotifyuser where userid = :1 " +
                        "and notifyid = (select notifyid from isnotify where notifynum = :2))")
                opsqf.setObject(1, "ISNOTIFYUSER", "USERID", session.userId)
                opsqf.setObject(2, "ISNOTIFY", "NOTIFYNUM", profileName)

                val opWhereClause = opsqf.format()

                val groupusers = MboInterface.obtain(ui).getNewMboSet("ISNOTIFYGROUPUSER", opWhereClause, true)

                MboSetRemoteClosableWrapper(groupusers).use {
                    groupusers.asSequence().forEach { groupUser ->
                        groupUser.getMboSet("\$groupoptions", "ISNOTIFYGROUPOPTION", "notifygroupid = :notifygroupid")
                            .apply {
                                setFlag(MboConstants.DISCARDABLE, true)
                            }.asSequence().forEach { groupOption ->
                                val option = UserProfileOption(
                                    profileName,
                                    groupOption.getString("OPTIONNAME")
                                )

                                // contains relies on the option's equals. If two groups both grant
                                // option X under profile P, only one entry is kept.
                                if (!options.contains(option)) {
                                    options.add(option)
                                }
                            }
                    }
                }

                val cpsqf = SqlFormat("notifyid = (select notifyid from isnotify where notifynum = :1)")
                cpsqf.setObject(1, "ISNOTIFY", "NOTIFYNUM", profileName)

                val cpWhereClause = cpsqf.format()

                val customProperties = MboInterface.obtain(ui).getNewMboSet("ISNOTIFYCUSTOMPROP", cpWhereClause, true)

                MboSetRemoteClosableWrapper(customProperties).use {
                    customProperties.asSequence().forEach {
                        val expression = it.getString("NAME")

                        val customProperty = UserProfileCustomProp()
                        customProperty.propName = expression
                        // NAME holds an expression that is resolved against the MAXUSER record,
                        // not against the custom property row.
                        customProperty.propValue = maxuser.getNaryMboValueAsString(expression)

                        customProps.add(customProperty)
                    }
                }
            }

            profile.options = options
            profile.customProps = customProps

            // The profile is the result of the outer use block, so it is returned after the
            // MAXUSER set is closed.
            profile
        }
    }
}
