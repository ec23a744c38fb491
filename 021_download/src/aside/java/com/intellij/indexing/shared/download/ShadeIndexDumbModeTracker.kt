/*
 * Publishes a stable-smart-mode event once 15 seconds have passed after dumb mode exits with no
 * new entry. Each exit cancels the previous pending check and starts a new delayed one, which
 * compares the two timestamps.
 */
package com.intellij.indexing.shared.download

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

@Service
internal class ShadeIndexDumbModeTracker(private val project: Project) : Disposable {
  /**
   * A child Job of the project scope lets cancelChildren and dispose stop only this tracker's
   * coroutines.
   */
  private val scope = CoroutineScope(project.coroutineScope.coroutineContext + Job(project.coroutineScope.coroutineContext.job))
  /**
   * Volatile because callers write it while the delayed coroutine may read it on another thread.
   */
  @Volatile
  private var lastDumbModeEnter: Long = now()

  override fun dispose() {
    scope.cancel("dispose")
  }

  private fun now(): Long = System.nanoTime()

  fun enteredDumbMode() {
    lastDumbModeEnter = now()
  }

  fun exitDumbMode() {
    val lastDumbModeExit = now()

    // Only publish once smart mode has lasted 15 seconds without another dumb mode entry
    scope.coroutineContext.job.cancelChildren()
    scope.launch {
      delay(15.seconds)
      // If dumb mode was entered again after this exit, the entry timestamp is larger, so nothing
      // is published.
      if (lastDumbModeEnter <= lastDumbModeExit) {
        if (project.isDisposed) return@launch
        project.messageBus.syncPublisher(shadeIndexDumbModeTrackerTopic).onStableSmartModeDetected()
      }
    }
  }

}
