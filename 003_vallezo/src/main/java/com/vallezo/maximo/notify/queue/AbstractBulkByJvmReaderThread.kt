package com.vallezo.maximo.notify.queue

import com.vallezo.maximo.notify.util.InformerThreadGroup
import com.vallezo.maximo.notify.util.InformerThreadIndefinite
import com.vallezo.maximo.notify.util.ProcessorMonitorable
import com.vallezo.maximo.notify.util.ProcessorState
import com.vallezo.maximo.notify.util.ResultSetCloseableWrapper
import com.vallezo.maximo.notify.util.RuntimeInfo
import com.vallezo.maximo.notify.util.StatementCloseableWrapper
import com.vallezo.maximo.notify.util.db.DbConnectionAccessor
import com.vallezo.maximo.notify.util.db.DbConnectionManager
import com.vallezo.maximo.notify.util.db.DbServerType

import java.io.Reader
import java.sql.Clob
import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.SQLException
import java.sql.Timestamp
import java.util.concurrent.BlockingQueue
import java.util.concurrent.CountDownLatch

import psdi.util.logging.MXLogger

/**
 * In JVM bulk by reader is an information thread that is responsible for reading the "queue" table into
 * a queue blocking queue. The blocking queue is used for processing fairness, to ensure that the reader doesn't try
 * to load the queue table into memory, even if there are a lot of rows. The reader should grab the queue, run it and then
 * grab the next set of data.
 *
 * note: There is a reader thread and a number of writer threads. Implementing classes should use this class to read the
 * appropriate table data, and then create a class implementing the payload object.
 */
abstract class AbstractBulkByJvmReaderThread<T>( threadName: String?,
						 protected val readerQueue : BlockingQueue<Runnable>,
						 protected val writerQueue: BlockingQueue<AbstractBulkByJvmWriterThread.Payload<T>>,
						 protected val logName : String,
						 internal val lockName : String,
                         logger : MXLogger
) : InformerThreadIndefinite(InformerThreadGroup.getInformerThreadGroup(), threadName, 25000, false, true, logger),
	ProcessorMonitorable {
	
	protected var currentState : ProcessorState = ProcessorState.STARTING
	
	var recordsSeenTotal : Long = 0L
		private set
	
	protected val defaultBatchSize = 50
	
	protected lateinit var processorKey : ProcessorKey
	
	init {
		priority = Thread.MIN_PRIORITY
	}
	
	private val dbAccessor : DbConnectionAccessor
		get() {
			// Looked up from the manager on every access rather than kept.
			return DbConnectionManager.getInstance().queueConnection
		}
	
	/**
	 * Initialize this reader thread by cleaning up existing jobs.
	 */
	override fun initTask() {
		currentState = ProcessorState.INITIALIZING
		logger.debug( "Entering INITIALIZING state." )
		val runtimeInfo : RuntimeInfo = RuntimeInfo.getRuntimeInfo()
		// Must be set before cleanUpJobs, which cleans only jobs matching this processor key.
		processorKey = runtimeInfo.asProcessorKey()
		
		try {
			cleanUpJobs()
		} catch ( t: Exception ) {
			currentState = ProcessorState.ERROR
			// Leftover claims from a previous run would stay locked, so startup stops here and the
			// state stays ERROR.
			throw InformerTaskException( "Failed to clean up own jobs locks from the last run. Cannot initialize with a dirty state.", t )
		}
	}
	
	/**
	 * We should clean up the job once we have shutdown, again to make sure that we don't have anything on our own queues.
	 */
	override fun cleanUpTask() {
		cleanUpJobs()
	}
	
	/**
	 * Called when the thread is paused, which can be for any length of time,
	 */
	override fun onIntervalPause() {
		super.onIntervalPause()
		currentState = ProcessorState.WAITING
		logger.debug( "Entering WAITING state." )
	}
	
	/**
	 * Called when we get a Maximo admin mode pause.
	 */
	override fun onAdminModePause() {
		super.onAdminModePause()
		currentState = ProcessorState.ADMINMODE
		logger.debug( "Entering ADMINMODE state." )
	}
	
	/**
	 * Loop over the table data, inserting the data into a queue for handling. The data is pushed to the queue in batches, but
	 * with an ultimate limit of whatever the queue can 'fit'.
	 */
	override fun runRecurringInformerTask() {
		
		logger.debug( "Entering RUNNING state." )
		currentState = ProcessorState.RUNNING
		
		// Batch size, SQL and ordering are fixed for one run of this task.
		val batchSize = getBatchSize()
		val readerSql= getReaderSql( dbAccessor.dbServerType )
		val orderBy = readerSql.orderBySql(getOrdering())
		
		var dbQueueEmpty : Boolean = false
		
		dbAccessor.useConn { conn ->
			while ( ! ( dbQueueEmpty  || shutdownRequested() ) ) {
				// Assumed empty until processQueue reports rows; that result decides whether the
				// loop reads again.
				dbQueueEmpty = true
				val autoCommitWasEnabled = conn.autoCommit
				try {
					// With auto-commit already off, any pending work is rolled back so the lock
					// and claims start a new transaction.
					if (autoCommitWasEnabled) conn.autoCommit =
						false else conn.rollback()
					
					readerSql.lock(conn, lockName)
					try {
						
						dbQueueEmpty = processQueue(conn, readerSql, batchSize, orderBy)
						
						// Claims are committed while the lock is still held, so the next reader to
						// take the lock sees these rows as claimed.
						conn.commit()
					} finally {
						readerSql.unlock(conn, lockName)
					}
					// Commits whatever the unlock statement did on this connection.
					conn.commit()
				} finally {
					// Undoes anything left uncommitted if a step threw; after both commits there
					// is nothing left to undo.
					conn.rollback()
					if (autoCommitWasEnabled) conn.autoCommit = true
				}
			}
		}
	}
	
	internal fun processQueue(conn : Connection, readerSql: BulkByJvmReaderSql, batchSize : Int, orderBy : String): Boolean {
		
		var dbQueueEmpty = false
		// Stays true only if no row is read, which ends the outer loop.
		dbQueueEmpty = true
		
		try {
			val sql = readerSql.selectionSql(batchSize, orderBy )
			val prepStmt = conn.prepareStatement( sql )
			
			StatementCloseableWrapper( prepStmt ).use {
				val params : List<Any?> = emptyList()
				
				for (i in params.indices) {
					val param = params[i]
					if (param is Boolean) {
						//a boolean datatype in the database might not actually be a boolean (like in postgres)
						val serverType = DbServerType.identify( conn )
						if (serverType == DbServerType.POSTGRESQL) {
							prepStmt.setInt(i + 1, if (param) 1 else 0)
						} else {
							prepStmt.setBoolean(i + 1, param)
						}
					} else if ( param is Int) {
						prepStmt.setInt(i + 1, param)
					} else if (param is Long) {
						prepStmt.setLong(i + 1, param)
					} else if ( param is java.sql.Date ) {
						prepStmt.setDate(i + 1, param)
					} else if (param is java.util.Date) {
						prepStmt.setTimestamp(i + 1, Timestamp(param.time))
					} else if ( param is Timestamp ) {
						prepStmt.setTimestamp(i + 1, param)
					} else if ( param is String) {
						prepStmt.setString(i + 1, param)
					} else if ( param is Clob) {
						prepStmt.setClob(i + 1, param)
					} else if ( param is Reader) {
						prepStmt.setClob(i + 1, param)
					} else {
						prepStmt.setObject(i + 1, param)
					}
				}
				
				StatementCloseableWrapper( prepStmt ).use {
					val rs = prepStmt.executeQuery()
					ResultSetCloseableWrapper( rs ).use {
						
						// We will claim batch off of the job query as we get the results
						val claimer = conn.prepareStatement( readerSql.claimSql())
						StatementCloseableWrapper( claimer ).use {

							// Runnables get this latch so they can wait until the claim batch has
							// run; it opens in the finally even when reading or claiming fails.
							val latch = CountDownLatch(1)
							
							val pending = mutableListOf<Runnable>()
							try {
								var x = 0
								// rs.next() runs before the size check, so one extra row may be
								// read and then left unclaimed.
								while (rs.next() && x < batchSize) {
									dbQueueEmpty = false
									
									val job : T = claimRecord( rs )
									
									// When the queue has no room for this job the row was read
									// but never claimed, so it stays in the table for a later
									// pass.
									if( pending.size >= readerQueue.remainingCapacity() ) {
										logger.debug( "Reader queue is full." )
										break
									}
									recordsSeenTotal++
									
									claimRecord( claimer, job )
									claimer.addBatch()
									pending.add( newRunnable( job, latch ) )
									logger.debug( "Placing " + job + " on reader queue.." )
									x++
								}
								claimer.executeBatch()
								// Jobs are queued only after their claims have run.
								for ( runnable in pending ) {
									if( ! safeOffer( runnable ) ) {
										logger.debug( "Reader queue is full." )
										break
									}
								}
							} finally {
								// Opens only after executeBatch, so a queued job never sees its
								// own row unclaimed while waiting on the latch.
								latch.countDown();
							}
						}
					}
				}
			}
		} catch ( sqlEx: SQLException ) {
			// Exceptions the reader SQL cannot handle are rethrown
			if ( ! readerSql.handleException( sqlEx ) ) {
				throw sqlEx
			} else {
				// A handled error counts as not empty, so the outer loop tries another pass.
				dbQueueEmpty = false
			}
		}
		
		return dbQueueEmpty
	}
	
	private fun safeOffer(processor: Runnable): Boolean {
		try {
			return readerQueue.offer(processor)
		} catch (e: InterruptedException) {
			return false
		}
	}
	
	override val processorState: ProcessorState get() = currentState
	
	override val processorType: String get() {
		return "Reader"
	}
	
	/**
	 * Print out performance information for this thread
	 */
	override fun logAdditionalInformation() {
		logger.info( "$logName Performance: Total: $recordsSeenTotal; Queue Size: ${readerQueue.size}" )
	}
	
	/**
	 * Note: You should only clean up jobs that match your processor key.
	 */
	protected abstract fun cleanUpJobs()
	
	protected abstract fun getBatchSize() : Int
	
	protected abstract fun getReaderSql(serverType : DbServerType ) : BulkByJvmReaderSql
	
	protected abstract fun getOrdering() : BulkByJvmReaderSql.OrderBy
	
	@Throws(SQLException::class)
	protected abstract fun claimRecord( resultSet: ResultSet) : T
	
	@Throws(SQLException::class)
	protected abstract fun claimRecord( statement: PreparedStatement, job: T)
	
	protected abstract fun newRunnable(job: T, latch: CountDownLatch) : Runnable
}
