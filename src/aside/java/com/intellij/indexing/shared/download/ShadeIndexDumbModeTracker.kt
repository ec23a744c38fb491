/*
 * Waits for indexing to settle before reporting smart mode. Each exit from dumb mode schedules a
 * check 15 seconds later. The check publishes to the project's message bus only if no dumb-mode
 * entry was recorded after that exit. Only the newest scheduled check is kept, and disposal
 * cancels it.
 */
package com.intellij.indexing.shared.download

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.AppExecutorUtil
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

@Service
internal class ShadeIndexDumbModeTracker(val project: Project) : Disposable {
  @Volatile
  private var lastDumbModeEnter = now()
  private val myPendingFuture = AtomicReference<Future<*>?>(null)

  private fun now(): Long = System.nanoTime()

  override fun dispose() {
    myPendingFuture.getAndSet(null)?.cancel(false)
  }

  fun enteredDumbMode() {
    lastDumbModeEnter = now()
  }

  fun exitDumbMode() {
    val exit = now()
    // only report smart mode if no dumb mode was entered again in the meantime
    val hideNotification = Runnable {
      if (this.lastDumbModeEnter <= exit) {
        this.onStableSmartModeDetected()
      }
    }
    val newFuture = AppExecutorUtil.getAppScheduledExecutorService().schedule(hideNotification, 15, TimeUnit.SECONDS)
    // A newer exit replaces the pending check. cancel(false) doesn't interrupt a check that is
    // already running.
    val futureToCancel = myPendingFuture.getAndSet(newFuture) ?: return
    futureToCancel.cancel(false)
  }

  private fun onStableSmartModeDetected() {
    project.messageBus.syncPublisher(shadeIndexDumbModeTrackerTopic).onStableSmartModeDetected()
  }
}
