/*
 * One-shot coroutine gate: await suspends callers until release completes the job, then returns
 * immediately for every later call.
 */
package com.vallezo.maximo.notify.util.coroutines

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job

class SimpleLatch {
    
    private val job: CompletableJob = Job()
    
    val isReleased: Boolean get() = job.isCompleted
    
    suspend fun await() {
        job.join()
    }
    
    fun release() {
        job.complete()
    }
    
}
