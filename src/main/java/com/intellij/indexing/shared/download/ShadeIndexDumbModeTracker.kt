/*
 * Publishes onStableSmartModeDetected on the project message bus once smart mode has lasted 15
 * seconds without dumb mode starting again. enteredDumbMode stamps the enter time, and
 * exitDumbMode schedules a delayed check against its own exit time. Both fields are volatile
 * because these calls and the coroutine may run on different threads.
 */
package com.intellij.indexing.shared.download

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.readAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.seconds

@Service(Service.Level.PROJECT)
internal class ShadeIndexDumbModeTracker(private val project: Project, private val scope: CoroutineScope) : Disposable {
  @Volatile
  private var lastDumbModeEnter: Long = now()

  @Volatile
  private var job: Job? = null

  private fun now(): Long = System.nanoTime()

  override fun dispose() {
    job?.cancel()
  }

  fun enteredDumbMode() {
    lastDumbModeEnter = now()
  }

  fun exitDumbMode() {
    val lastDumbModeExit = now()
    // Cancelling earlier children first drops any pending check, so only the most recent exit can
    // publish.
    scope.coroutineContext.job.cancelChildren()
    job = scope.launch {
      delay(15.seconds) // smart mode counts as stable only if no dumb mode was entered during these 15 seconds
      // An enter stamped after this exit makes this false, so nothing is published and that later
      // exit's own check decides.
      if (lastDumbModeEnter <= lastDumbModeExit) {
        readAction {
          // project also can be disposed here on the fly
          if (project.isDisposed) return@readAction

          project.messageBus.syncPublisher(shadeIndexDumbModeTrackerTopic)
            .onStableSmartModeDetected()
        }
      }
    }
  }
}
