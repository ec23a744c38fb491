// Stand-in for the IDE platform's ConcurrentTasksProgressManager: splits a parent indicator's progress
// among sub-tasks by their share of the total work; a sub-task's text becomes the parent's details.
package com.intellij.util.progress

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.util.ProgressIndicatorBase

class ConcurrentTasksProgressManager(private val parent: ProgressIndicator, private val totalWork: Int) {
  private var doneWork = 0.0

  fun createSubTaskIndicator(taskWork: Int): SubTaskProgressIndicator = SubTaskProgressIndicator(this, taskWork)

  @Synchronized
  internal fun addProgress(work: Double) {
    doneWork += work
    parent.fraction = if (totalWork == 0) 1.0 else (doneWork / totalWork).coerceAtMost(1.0)
  }

  internal fun setDetails(text: String?) {
    parent.text2 = text
  }
}

class SubTaskProgressIndicator internal constructor(private val manager: ConcurrentTasksProgressManager, private val taskWork: Int) : ProgressIndicatorBase() {
  private var reported = 0.0

  override fun setFraction(fraction: Double) {
    super.setFraction(fraction)
    val work = fraction * taskWork
    manager.addProgress(work - reported)
    reported = work
  }

  override fun onTextChanged(text: String?, text2: String?) = manager.setDetails(text)

  /** The sub-task is done: all its work counts. */
  fun finished() {
    fraction = 1.0
  }
}
