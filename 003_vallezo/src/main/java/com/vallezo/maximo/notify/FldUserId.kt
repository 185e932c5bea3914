/*
 * Lists and validates the user IDs that can be attached to a notification profile, checking them
 * against MAXUSER. getList and validate each gather the unsaved new user IDs in the same set and
 * check whether the license seats are used up. Each then stores the resulting where clause in
 * listCriteria before calling the superclass, which builds the list or checks the value.
 */
package com.vallezo.maximo.notify

import com.vallezo.maximo.notify.err.InformerException
import com.vallezo.maximo.notify.util.LicenseManager
import com.vallezo.maximo.notify.util.asSequence
import com.vallezo.maximo.notify.util.ownerChain
import com.vallezo.maximo.notify.util.sqlFormat
import java.util.SortedSet
import psdi.mbo.MAXTableDomain
import psdi.mbo.MboRemote
import psdi.mbo.MboSetRemote
import psdi.mbo.MboValue
import psdi.util.MXApplicationException

class FldUserId(mv: MboValue) : MAXTableDomain(mv) {

    /**
     * Links the field to MAXUSER by userid and copies userid across when a user is picked.
     */
    init {
        setRelationship("MAXUSER", "userid = :userid")
        setKeyMap("MAXUSER", arrayOf("userid"), arrayOf("userid"))
    }

    override fun getList(): MboSetRemote {
        val existingNewUsers = existingNewUsers(mboValue.mbo)
        val licenseSeatsDepleted = licenseSeatsDepleted(mboValue.mbo, existingNewUsers)

        listCriteria = determineListCriteria(mboValue.mbo, licenseSeatsDepleted, existingNewUsers, true)

        val rc = super.getList()

        // If seats are used up and the list is empty, no user already holding a seat qualifies, so
        // the license limit is reported instead of an empty lookup. The count falls back to 0 when
        // no license is returned.
        if (licenseSeatsDepleted && rc.count() == 0) {
            val license = LicenseManager.getLicense()
            throw MXApplicationException("informer", "exceedLicenseUserCount", arrayOf(license?.userCount ?: 0))
        }

        return rc
    }

    override fun validate() {
        val thisMbo = mboValue.mbo
        val thisValue = mboValue.currentValue.asString()

        val thisMboSet = thisMbo.thisMboSet
        // Another row in the same set that is not marked for deletion and has exactly the same
        // USERID counts as a duplicate. The row being edited is skipped.
        val duplicateFound = thisMboSet.asSequence()
            .filter { it != thisMbo && !it.toBeDeleted() }
            .filter { it.getString("USERID") == thisValue }
            .any()
        if (duplicateFound) {
            throw InformerException("duplicateName", arrayOf("User", thisValue))
        }

        val existingNewUsers = existingNewUsers(mboValue.mbo)
        val licenseSeatsDepleted = licenseSeatsDepleted(mboValue.mbo, existingNewUsers)

        // Passing false keeps unsaved new users out of the exclusion predicate. Clashes within
        // this set were already caught above.
        listCriteria = determineListCriteria(mboValue.mbo, licenseSeatsDepleted, existingNewUsers, false)

        super.validate()
    }

    companion object {

        /**
         * Collects the non-null USERIDs of the other rows in this set that are still to be added.
         * The sorted set drops repeats.
         */
        fun existingNewUsers(thisMbo: MboRemote): SortedSet<String> {
            val thisMboSet = thisMbo.thisMboSet

            return thisMboSet.asSequence()
                .filter { it != thisMbo && it.toBeAdded() && !it.isNull("USERID") }
                .map { it.getString("USERID") }
                .toSortedSet()
        }

        fun licenseSeatsDepleted(thisMbo: MboRemote, existingNewUsers: SortedSet<String>): Boolean {

            val license = LicenseManager.requireValidLicense()

            // Development licenses and a negative userCount never use up the seats, and a
            // userCount of 0 always does. Otherwise, seats used are the MAXUSER rows that match an
            // enabled isnotifyuser or an unsaved new ID. With userCount 5, three enabled users
            // plus two new IDs give 5 >= 5, so the seats are used up.
            val rc = when {
                license.isForDevelopment -> false
                license.userCount < 0    -> false
                license.userCount > 0    -> {
                    var sql = "userid IN (SELECT userid FROM isnotifyuser where disabled = 0)"

                    if (existingNewUsers.isNotEmpty()) {
                        sql += " OR userid IN (${existingNewUsers.joinToString(",") { quoteSqlLiteral(it) }})"
                    }

                    val set = thisMbo.getMboSet("\$users", "MAXUSER", sql)
                    set.reset()
                    set.count() >= license.userCount
                }
                else                     -> true
            }

            return rc
        }

        fun determineListCriteria(thisMbo: MboRemote, excludeUnsaved: Boolean): String {
            val existingNewUsers = existingNewUsers(thisMbo)
            val licenseSeatsDepleted = licenseSeatsDepleted(thisMbo, existingNewUsers)

            return determineListCriteria(thisMbo, licenseSeatsDepleted, existingNewUsers, excludeUnsaved)
        }

        fun determineListCriteria(
            thisMbo: MboRemote,
            licenseSeatsDepleted: Boolean,
            existingNewUsers: SortedSet<String>,
            excludeUnsaved: Boolean,
        ): String {

            // The profile is the first Mbo in the owner chain that is based on ISNOTIFY; if there
            // is none, it is the first Mbo of NOTIFY.
            val profileMbo = thisMbo.ownerChain(true)
                .firstOrNull { it.isBasedOn("ISNOTIFY") }
                ?: thisMbo.getMboSet("NOTIFY").getMbo(0)

            // Candidate apps are the profile's APP plus each ASSOCAPP app.
            val appsList = mutableListOf(profileMbo.getString("APP"))
            with(profileMbo.getMboSet("ASSOCAPP")) {
                appsList.addAll(asSequence().map { it.getString("APP") }.toList())
            }
            val apps = appsList.joinToString(", ") { quoteSqlLiteral(it) }

            val predicates = mutableListOf<String>()

            predicates.add("userid NOT IN (SELECT userid FROM isnotifyuser WHERE notifyid = :notifyid)")

            // A user must be in a group with READ on one of those apps (or on an app whose
            // originalapp is one of them), or with READ on a top-level integration object over
            // such an app's main table.
            predicates.add(
                """
                userid IN (
                    SELECT userid FROM groupuser WHERE groupname IN (
                        SELECT groupname FROM applicationauth WHERE app IN (
                            SELECT app FROM maxapps WHERE app in ($apps) OR originalapp in ($apps)
                        )
                        AND optionname = 'READ'
                    ) OR groupname IN (
                        SELECT groupname FROM applicationauth WHERE app IN (
                        	SELECT intobjectname FROM MAXINTOBJDETAIL WHERE objectname IN (
                                SELECT maintbname FROM maxapps WHERE app in ($apps) OR originalapp in ($apps)
                            ) AND parentobjid IS null
                        )
                        AND optionname = 'READ' 
                    )
                )
                """.trimIndent()
            )

            // Once seats are used up, only users already in some isnotifyuser row are offered.
            if (licenseSeatsDepleted) {
                predicates.add("userid IN (SELECT userid FROM isnotifyuser)")
            }

            // getList passes true to hide users already added but not yet saved in this set.
            if (excludeUnsaved && existingNewUsers.isNotEmpty()) {
                predicates.add("userid NOT IN (${existingNewUsers.joinToString(",") { quoteSqlLiteral(it) }})")
            }

            // Predicates a and b become (a) AND (b), which is then formatted against thisMbo.
            val rc = predicates.joinToString(") AND (", "(", ")").sqlFormat(thisMbo)

            return rc
        }

        /**
         * O'Brien becomes 'O''Brien'.
         */
        private fun quoteSqlLiteral(value: String): String {
            return "'" + value.replace("'", "''") + "'"
        }
    }
}
