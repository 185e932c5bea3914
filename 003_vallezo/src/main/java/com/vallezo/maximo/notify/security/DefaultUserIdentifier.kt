package com.vallezo.maximo.notify.security

import com.vallezo.maximo.notify.util.MboSetRemoteClosableWrapper
import com.vallezo.maximo.notify.util.PropUtil
import com.vallezo.maximo.notify.util.getNewMboSet
import com.vallezo.maximo.notify.util.sqlFormat
import com.vallezo.maximo.notify.xml.LoginExtras
import psdi.security.SecurityService
import psdi.security.UserInfo
import psdi.server.MXServer
import psdi.util.logging.MXLogger

class DefaultUserIdentifier : UserIdentifier {

    /**
     * Determines which UserInfo represents the caller
     *
     * it will check the following requirements, in order, until it finds a determining reply:
     * 1- Is loginId parameter supplied?, if it is not -> return the captured UserInfo from maximo
     * 2- Is the captured user an actual user? In another word, if it is a default user (set in mxe.int.dfltuser/informer.dfltuser system property) it will ignore it
     * 3- In any case, there are many other scenario to decide which UserInfo object to be returned
     */
    override fun identify(loginId:String, receivedUserInfo: UserInfo, extras:LoginExtras, logger: MXLogger):UserInfo?{
        var out:UserInfo? = null
        val userId = if (loginId.isBlank()) null else findUserId(loginId)

        fun run(){
            do {
                // 1-
                if (loginId.isBlank()) {
                    // 2-
                    if (isDefaultUser(receivedUserInfo.userName)){
                        // Means loginId param was not supplied, however the receivedUserInfo.userName is one of the
                        // default user which it is not expected to be a real user and shouldn't present!
                        if (logger.isInfoEnabled()) {
                            logger.info("""
                            The captured UserInfo belongs to the default user which does not expect to be an actual user.
                            Maximo captured user: ${receivedUserInfo.userName}
                        """.trimIndent())
                        }
                        break
                    }
                    // Means loginId param was not supplied, and the receivedUserInfo.userName is not one of the
                    // default users, fine! take receivedUserInfo as out

                    if (logger.isDebugEnabled()) {
                        logger.debug("""
                            Informer app didn't provided any user Id, Rely on Maximo captured: ${receivedUserInfo.userName}
                        """.trimIndent())
                    }
                    out = receivedUserInfo
                    break
                }
                // 3-
                if (isDefaultUser(receivedUserInfo.userName)){
                    if (userId != null){
                        // Means loginId param was supplied, and the receivedUserInfo.userName is one of the default user(s) which it is not
                        // expected to be a real user.
                        // Now authenticate the userId looked up from MAXUSER
                        if (logger.isDebugEnabled()) {
                            logger.debug("""
                        Maximo captured UserInfo was either Maximo or Informer default user: ${receivedUserInfo.userName}
                        Informer will rely on its own provided user: $userId
                    """.trimIndent())
                        }
                        out = (MXServer.getMXServer().lookupLocal("SECURITY") as SecurityService).let { sec ->
                            sec.authenticateUser(userId, true)
                        }
                        break
                    }
                    // otherwise out is left as null
                }
                // 4-
                else if (receivedUserInfo.userName == userId){
                    // Means Maximo captured source, and Receiving from Informer app are both matched !
                    if (logger.isInfoEnabled()) {
                        logger.info("""
                        Informer rely on Maximo captured user info: ${receivedUserInfo.userName}
                    """.trimIndent())
                    }
                    out = receivedUserInfo
                    break
                }
                // 5-
                else {
                    // Means loginUser param was supplied, but userInfo doesn't represent it
                    // Pardon default user scenario tested already!
                    // it is required to ignore both
                    if (logger.isDebugEnabled()) {
                        logger.debug("""
                        Informer provided user id is not match with Maximo captured one.
                        Maximo captured user info: ${receivedUserInfo.userName}
                        Informer provided: $userId      
                    """.trimIndent())
                    }
                }
            } while (false)
        }

        run()
        return out
    }

    override fun isDefaultUser(userId: String): Boolean {
        val maxDefaultUser = PropUtil.getProp("mxe.int.dfltuser")?.asString() ?: ""
        val infDefaultUser = PropUtil.getProp("informer.dfltuser")?.asString() ?: ""
        return userId.equals(maxDefaultUser, true) || userId.equals(infDefaultUser, true)
    }

    /**
     * Determine userId base in the supplied loginid
     * it will reveal the value of MAXUSER.USERID which its loginId property is equal to supplied
     */
    private fun findUserId(loginId: String): String? {
        // build the where clause for the MAXUSER lookup
        val convertLoginId = PropUtil.getProp("mxe.convertLoginid")?.asBoolean() ?: false
        val userLookup = if (convertLoginId) {
            // compare against the upper-cased loginid
            "loginid = :1".sqlFormat {
                setObject(1, "MAXUSER", "LOGINID", loginId.uppercase())
            }
        } else {
            val ignoreLoginCase = PropUtil.getProp("informer.ignoreLoginCase")?.asBoolean() ?: false
            if (ignoreLoginCase) {
                // case-insensitive comparison
                val upper = PropUtil.getProp("mxe.db.format.upper")?.asString() ?: "UPPER"
                "$upper(loginid) = $upper(:1)".sqlFormat {
                    setObject(1, "MAXUSER", "LOGINID", loginId)
                }
            } else {
                "loginid = :1".sqlFormat {
                    setObject(1, "MAXUSER", "LOGINID", loginId)
                }
            }
        }
        val maxuserSet = getNewMboSet("MAXUSER", discardable = true)
        return MboSetRemoteClosableWrapper(maxuserSet).use { closable ->
            maxuserSet.where = userLookup
            maxuserSet.getMbo(0)?.getString("USERID")
        }
    }
}
