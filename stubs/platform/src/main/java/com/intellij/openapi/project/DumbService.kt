// Stand-in for the IDE platform's DumbService: the stand-in host indexes nothing in the background, so
// a project is never in dumb mode; smart-mode work runs at once (later, on the event thread).
package com.intellij.openapi.project

import com.intellij.openapi.application.ApplicationManager

class DumbService private constructor() {
  fun smartInvokeLater(runnable: Runnable) = ApplicationManager.getApplication().invokeLater(runnable)

  /** Runs [activity]; there is no indexing to suspend. */
  fun suspendIndexingAndRun(activityName: String, activity: Runnable) = activity.run()

  companion object {
    private val instance = DumbService()

    @JvmStatic
    fun getInstance(project: Project): DumbService = instance
  }
}
