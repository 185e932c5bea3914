package com.vallezo.maximo.notify.util

import com.vallezo.maximo.notify.err.InformerException
import com.vallezo.maximo.notify.err.NoSuchRecordException
import com.vallezo.maximo.notify.util.NotifyConstants.INFORMER_LOGGER
import java.util.Date
import psdi.mbo.MboRemote
import psdi.mbo.MboSetInfo
import psdi.mbo.MboSetRemote
import psdi.mbo.SqlFormat
import psdi.security.UserInfo
import psdi.server.MXServer
import psdi.util.MXRowUpdateException
import psdi.util.MXUnknownObjectException

internal inline fun <T : MboSetRemote, R> T.use(block: (T) -> R): R {
    // The wrapper adapts the set to Closeable, so Kotlin's use closes it even when the block
    // throws.
    return MboSetRemoteClosableWrapper<T>(this).use { block(this) }
}

internal inline fun <R> visitSingleMboOrThrow(
    userInfo: UserInfo,
    mboName: String,
    uniqueId: Long,
    block: MboRemote.() -> R
): R {

    val mboInterface = MboInterface.obtain(userInfo)

    return mboInterface.getNewMboSet(mboName, null, false).use { mboSet ->
        val mbo = mboSet.getMboForUniqueId(uniqueId) ?: throw NoSuchRecordException(mboName, uniqueId)
        run forLabel@{
            // The set is saved only after the block returns normally. If the block throws, nothing
            // is saved and use still closes the set.
            return@forLabel block(mbo).also {
                mboSet.save()
            }
        }
    }
}

internal inline fun createMbo(
    mboName: String,
    userInfo: UserInfo = MXServer.getMXServer().systemUserInfo,
    block: MboRemote.() -> Unit
) {
    val mboInterface = MboInterface.obtain(userInfo)
    with(MXServer.getMXServer().getMboSet(mboName,  mboInterface.userInfo)) {
        use {
            // The new record is saved only if the block completes. If the block throws, the set is
            // closed without saving.
            it.add().run(block)
            it.save()
        }
    }
}

/**
 * Obtain a new MboSet from Maximo.
 *
 * The MboSet must be closed to release system resources.
 * Convenience functions like the [use] extension function are recommended.
 *
 * @param mboName The Maximo object name
 * @param whereClause An optional "where clause" to append to the "selected members"
 * @param userInfo optional UserInfo object to restrict the MboSet's scope, defaulting to the system user.
 *                 **This is typically the "current user" when executing user or group specific scripts.**
 * @param discardable optional flag whether the MboSet is readonly or change-able.
 * @return an [MboSetRemote] object.
 */
fun getNewMboSet(
    mboName: String,
    whereClause: String? = null,
    userInfo: UserInfo = MXServer.getMXServer().systemUserInfo,
    discardable: Boolean = false
) : MboSetRemote {
    val mboInterface = MboInterface.obtain(userInfo)
    return mboInterface.getNewMboSet(mboName, whereClause, discardable)
}

internal inline fun <R> useNewMboSet(
    mboName: String,
    whereClause: String? = null,
    userInfo: UserInfo = MXServer.getMXServer().systemUserInfo,
    discardable: Boolean = false,
    block: (MboSetRemote) -> R
): R {
    val mboInterface = MboInterface.obtain(userInfo)
    return mboInterface.getNewMboSet(mboName, whereClause, discardable).use(block)
}

/**
 * Like [visitSingleMboOrThrow], but starts over when saving fails with an
 * [MXRowUpdateException], until [concurrentModificationRetries] attempts have failed.
 */
internal inline fun <R> visitSingleMboWithRetryOrThrow(
    userInfo: UserInfo,
    mboName: String,
    uniqueId: Long,
    concurrentModificationRetries: Int,
    block: (MboRemote) -> R
): R {
    val mboInterface = MboInterface.obtain(userInfo)
    var attempts = 0
    while (true) {
        try {
            // Each attempt opens a fresh set, so changes from a failed save are not carried into
            // the next attempt. The use call closes the set whether the attempt succeeds or fails.
            return mboInterface.getNewMboSet(mboName, null, false).use { mboSet ->
                val mbo = mboSet.getMboForUniqueId(uniqueId) ?: throw NoSuchRecordException(mboName, uniqueId)
                val result = block(mbo)
                mboSet.save()
                result
            }
        } catch (e: MXRowUpdateException) {
            // A value of 3 allows at most three runs of the block. A value of 0 or 1 rethrows on
            // the first failure. The block may run more than once, so its side effects must be
            // repeatable. NoSuchRecordException is never retried.
            if (++attempts >= concurrentModificationRetries) {
                throw e
            }
        }
    }
}

/**
 * Applies [block] to the MBO with the given unique id (or to `null` when there is none),
 * saving its set afterwards unless [readOnly].
 */
internal inline fun <R> mapSingleMbo(
    userInfo: UserInfo = MXServer.getMXServer().systemUserInfo,
    mboName: String,
    uniqueId: Long,
    readOnly: Boolean = false,
    block: (MboRemote?) -> R
): R {
    val mboInterface = MboInterface.obtain(userInfo)
    return mboInterface.getNewMboSet(mboName, null, readOnly).use { mboSet ->
        val mbo = mboSet.getMboForUniqueId(uniqueId)
        // A missing record is passed as null and nothing is saved. A read-only set is never saved.
        when {
            mbo == null -> block(null)
            readOnly -> block(mbo)
            else -> block(mbo).also { mboSet.save() }
        }
    }
}

/**
 * Iteration stops at the first index where getMbo returns null.
 */
internal inline fun MboSetRemote.forEach(block: (MboRemote) -> Unit) {
    asSequence().forEach(block)
}

fun MboSetRemote.asSequence(): Sequence<MboRemote> {
    var index = 0
    // The index is captured once per call, and a sequence built this way can be iterated only
    // once. Iteration ends at the first index where getMbo returns null.
    return generateSequence { this.getMbo(index++) }
}

/**
 * The first MBO in this set.
 *
 * This set is automatically reset to the provided predicate.
 *
 * @return The first member of matching the predicate, or null when unmatched.
 */
internal fun MboSetRemote.queryFirstOrNull(predicate: String): MboRemote? {
    where = predicate.sqlFormat()
    // The reset makes the new where clause take effect. getMbo(0) then returns null when no row
    // matches.
    reset()
    return getMbo(0)
}

/**
 * The first MBO in this set.
 *
 * This set is automatically reset to the provided predicate.
 *
 * @return The first member of matching the predicate.
 * @throws InformerException When the predicate yields no matches.
 */

internal fun MboSetRemote.queryFirst(predicate: String): MboRemote =
    queryFirstOrNull(predicate)
        ?: informerMaximoException(
            "noSuchRecords",
            arrayOf(name, completeWhere)
        )


/**
 * The Nothing return type lets this call sit on the right side of an elvis operator, as queryFirst
 * does.
 */
internal fun informerMaximoException(
    msgKey: String,
    params: Array<Any> = emptyArray()
) : Nothing {
    throw InformerException(
        msgKey,
        params
    )
}

/**
 * A [Sequence] starting from this MBO and ending after it reaches its root
 * owner.
 *
 * @param selfInclusive When this MBO should be considered "of" this chain.
 * @return A lazily evaluated sequence of this MBO's owner chain.
 */
internal fun MboRemote.ownerChain(selfInclusive: Boolean = false): Sequence<MboRemote> =
    sequence {
        var previous: MboRemote? = null
        var current: MboRemote? = when(selfInclusive) {
            true -> this@ownerChain
            else -> this@ownerChain.owner
        }
        // Stops at the first null owner (the root) or when an owner is the same as the element
        // just yielded, so an MBO that owns itself is yielded once instead of looping forever.
        while (current != null && current != previous) {
            yield(current)
            previous = current
            current = previous.owner
        }
    }

internal fun MboRemote.getNullableString(attr: String) =
    if (isNull(attr)) null else getString(attr)


internal fun sqlFormat(sqlString: String, vararg args: Any): String =
    sqlString.sqlFormat(args = args.asList())

internal fun String.sqlFormatArgs(vararg args: Any): String =
    this.sqlFormat(args = args.asList())

internal fun String.sqlFormat(
    formatMbo: MboRemote? = null,
    args: List<Any>? = null,
    configBlock: (SqlFormat.() -> Unit)? = null
): String =
    when(formatMbo) {
        null -> SqlFormat(this)
        else -> SqlFormat(formatMbo, this)
    }.let { sqlf ->
        args?.forEachIndexed { index, argValue ->
            val idx = index + 1
            // Arguments bind by position starting at 1. For example, sqlFormatArgs("status = :1
            // and wonum = :2", "APPR", 5L) binds the first argument as ALN and the second as a
            // long.
            when(argValue) {
                is Int -> sqlf.setInt(idx, argValue)
                is String -> sqlf.setObject(idx, "ALN", argValue)
                is Long -> sqlf.setLong(idx, argValue)
                is Double -> sqlf.setDouble(idx, argValue)
                is Boolean -> sqlf.setBoolean(idx, argValue)
                is ByteArray -> sqlf.setBytes(idx, argValue)
                is Date -> sqlf.setDate(idx, argValue)
                else -> {
                    // runCatching keeps a failure while building the message from escaping the
                    // logging path.
                    if (INFORMER_LOGGER.isWarnEnabled) {
                        INFORMER_LOGGER.warn(
                            runCatching {
                                "sqlFormat() received an unknown type " +
                                        "${'"'}${argValue::class.java}${'"'}, and" +
                                        " will try treating it as an ALN String value"
                            }.getOrElse { "(Unable to form error msg)" }
                        )
                    }
                    // Any other type is bound through toString() as an ALN value.
                    sqlf.setObject(idx, "ALN", argValue.toString())
                }
            }
        }
        // This runs after the positional arguments are bound, so it can add further bindings on
        // the same SqlFormat or replace them.
        configBlock?.let { block ->
            block(sqlf)
        }
        sqlf.format()
    }

internal inline fun <R> MboSetRemote.map(transform: (MboRemote) -> R): List<R> {
    return mapTo(ArrayList<R>(), transform)
}

/**
 * Appends the results of calling the given [transform] function
 * on each member of the MboSet to the given [destination].
 */
internal inline fun <R, C : MutableCollection<in R>> MboSetRemote.mapTo(destination: C, transform: (MboRemote) -> R): C {
    forEach {
        destination.add(transform(it))
    }
    return destination
}

/**
 * Returns a list containing only the non-null results of applying the given [transform] function
 * to each element in the MboSet.
 */
internal inline fun <R : Any> MboSetRemote.mapNotNull(transform: (MboRemote) -> R?): List<R> {
    return mapNotNullTo(ArrayList<R>(), transform)
}

/**
 * Appends only the non-null results of applying the given [transform] function
 * to each element in the MboSet to the given [destination].
 */
internal inline fun <R : Any, C : MutableCollection<in R>>
        MboSetRemote.mapNotNullTo(destination: C, transform: (MboRemote) -> R?): C  {
    // Null results are skipped and are not added to the destination.
    forEach { element -> transform(element)?.let { destination.add(it) } }
    return destination
}

/**
 * Returns a single list of all elements yielded from results of [transform] function
 * being invoked on each element of original MboSet.
 */
internal inline fun <R> MboSetRemote.flatMap(transform: (MboRemote) -> Iterable<R>): List<R> {
    return flatMapTo(ArrayList<R>(), transform)
}

/**
 * Appends all elements yielded from results of [transform] function
 * being invoked on each element of original MboSet, to the given [destination].
 */
internal inline fun <R, C : MutableCollection<in R>> MboSetRemote.flatMapTo(destination: C, transform: (MboRemote) -> Iterable<R>): C {
    forEach { element -> destination.addAll(transform(element)) }
    return destination
}

internal fun MboSetInfo.getUniqueEntityColumnName(): String {
    return with(uniqueIDName) {
        getAttribute(this).entityColumnName
    }
}

internal fun MXServer.getPersistenceInfo(mboName: String): PersistenceInfo {
    // An unknown object name throws MXUnknownObjectException. A non-persistent object fails
    // require with IllegalArgumentException.
    val mboSetInfo = maximoDD.getMboSetInfo(mboName) ?: throw MXUnknownObjectException("system", "unknownobject", arrayOf(mboName))
    require(mboSetInfo.isPersistent) {
        "$mboName is not a persistent MBO"
    }
    val uniqueIdAttr = mboSetInfo.uniqueIDName
    val entityName = mboSetInfo.entityName
    val entityColumnName = mboSetInfo.getAttribute(uniqueIdAttr).entityColumnName
    return PersistenceInfo(
        mboName = mboName,
        mboIdAttr = uniqueIdAttr,
        entityName = entityName,
        entityIdColumn = entityColumnName
    )
}

/**
 * Find the [MboRemote] resulting from a non-collection relationship.
 *
 * This throws [InformerException] when none is found.
 *
 * This function infers the following information about the relationship:
 * 1. There is only one target relationship instance (scalar)
 * 2. That target relationship instance is definitely not `null`
 * 3. That the `inline`-ed [resolveUnaryRelationship]'s type argument determines the desired result type
 *
 * @param relationshipName The relationship name to look up
 * @param T The result type (This throws an [InformerException] if the target record isn't of this type)
 * @receiver The object we're starting from
 */
inline fun <reified T> MboRemote.resolveUnaryRelationship(relationshipName: String): T {
    val origin = this
    // Only the first record of the relationship set is checked. Both the no-record case and the
    // wrong-type case throw InformerException with the "dataError" key.
    return origin.getMboSet(relationshipName).getMbo(0).apply {
        if (this == null) {
            throw InformerException(
                "dataError",
                arrayOf("${origin}(${origin.uniqueIDName}=${origin.uniqueIDValue}) found no record via its \"$relationshipName\" relationship")
            )
        } else if (this !is T) {
            throw InformerException(
                "dataError",
                arrayOf(
                    "${origin}(${origin.uniqueIDName}=${origin.uniqueIDValue}) found a record of an unexpected type via its \"$relationshipName\" relationship. Expected" +
                            " ${T::class.qualifiedName}, but found ${this::class.qualifiedName}."
                )
            )
        }
    } as T
}
