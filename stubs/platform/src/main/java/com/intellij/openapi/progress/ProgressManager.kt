// Stand-in for the IDE platform's ProgressManager: runs a task with an indicator bound to the current
// thread; checkCanceled() checks that thread's indicator.
package com.intellij.openapi.progress

import com.intellij.openapi.project.Project

open class ProgressManager {
  private val current = ThreadLocal<ProgressIndicator?>()

  open val progressIndicator: ProgressIndicator? get() = current.get()

  open fun runProcess(process: Runnable, indicator: ProgressIndicator?) {
    val previous = current.get()
    current.set(indicator)
    try {
      indicator?.start()
      process.run()
    }
    finally {
      indicator?.stop()
      current.set(previous)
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
