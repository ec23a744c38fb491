// Stand-in for the IDE platform's ProgressManager: runs a task with an indicator bound to the current
// thread; checkCanceled() checks that thread's indicator.
package com.intellij.openapi.progress

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project

open class ProgressManager {
  private val current = ThreadLocal<ProgressIndicator?>()

  open val progressIndicator: ProgressIndicator? get() = current.get()

  open fun runProcess(process: Runnable, indicator: ProgressIndicator?) {
    val previous = current.get()
    current.set(indicator)
    try {
      process.run()
    }
    finally {
      current.set(previous)
    }
  }

  /** Runs [task] with a fresh indicator: a modal one on this thread, a backgroundable one on a pooled thread. */
  open fun run(task: Task) {
    val runnable = Runnable {
      val indicator = EmptyProgressIndicator()
      indicator.text = task.title
      try {
        runProcess({ task.run(indicator) }, indicator)
      }
      catch (e: ProcessCanceledException) {
        // cancelled: nothing to report
      }
      catch (t: Throwable) {
        Logger.getInstance(Task::class.java).error(t)
      }
    }
    if (task.isModal) {
      runnable.run()
      return
    }
    synchronized(backgroundTasksLock) { backgroundTaskCount++ }
    ApplicationManager.getApplication().executeOnPooledThread {
      try {
        runnable.run()
      }
      finally {
        synchronized(backgroundTasksLock) {
          backgroundTaskCount--
          backgroundTasksLock.notifyAll()
        }
      }
    }
  }

  private val backgroundTasksLock = Object()
  private var backgroundTaskCount = 0

  /** Host: waits until no backgroundable task runs (tasks they start are waited for too). */
  fun waitForBackgroundTasks() {
    synchronized(backgroundTasksLock) {
      while (backgroundTaskCount > 0) backgroundTasksLock.wait()
    }
  }

  /** Headless: runs the process on the calling thread with a fresh indicator; true unless it was cancelled. */
  open fun runProcessWithProgressSynchronously(process: Runnable, progressTitle: String, canBeCanceled: Boolean, project: Project?): Boolean {
    val indicator = EmptyProgressIndicator()
    indicator.text = progressTitle
    try {
      runProcess(process, indicator)
    }
    catch (e: ProcessCanceledException) {
      return false
    }
    return true
  }

  companion object {
    private val instance = ProgressManager()

    @JvmStatic
    fun getInstance(): ProgressManager = instance

    @JvmStatic
    fun checkCanceled() {
      instance.progressIndicator?.checkCanceled()
    }
  }
}
