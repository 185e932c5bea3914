/*
 * The contract for an SQLite generation job: initialize takes the context and a serializable spec,
 * and invoke runs the job.
 */
package com.vallezo.maximo.notify.queue.catalog

import psdi.util.MXException
import java.io.Serializable
import java.rmi.RemoteException

interface JobSqliteGeneration {
	@Throws( MXException::class, RemoteException::class )
	fun initialize( evalContext: EvalContext?, params: JobSpecSqliteGeneration? )
	@Throws( MXException::class, RemoteException::class )
	fun invoke()
	
	data class JobSpecSqliteGeneration(
		val profileId: Long, val langCode: String?, val force: Boolean = false
	) : Serializable {
		// Returns fixed text that leaves out profileId, langCode and force.
		override fun toString(): String = "SqliteGenerationJob()"
	}
}
