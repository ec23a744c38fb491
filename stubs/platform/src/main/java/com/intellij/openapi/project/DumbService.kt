// Stand-in for the IDE platform's DumbService: the stand-in host indexes nothing in the background, so
// a project is never in dumb mode; smart-mode work runs at once (later, on the event thread).
package com.intellij.openapi.project

import com.intellij.openapi.application.ApplicationManager
import com.intellij.util.messages.Topic

class DumbService private constructor(private val project: Project) {
  val isDumb: Boolean get() = false

  fun smartInvokeLater(runnable: Runnable) = ApplicationManager.getApplication().invokeLater(runnable)

  /** Runs [activity]; there is no indexing to suspend. */
  fun suspendIndexingAndRun(activityName: String, activity: Runnable) = activity.run()

  interface DumbModeListener {
    fun enteredDumbMode() {}

    fun exitDumbMode() {}
  }

  companion object {
    @JvmField
    val DUMB_MODE: Topic<DumbModeListener> = Topic("dumb mode", DumbModeListener::class.java)

    @JvmStatic
    fun getInstance(project: Project): DumbService =
      project.getUserData(KEY) ?: DumbService(project).also { project.putUserData(KEY, it) }

    private val KEY = com.intellij.openapi.util.Key.create<DumbService>("DumbService")
  }
}
