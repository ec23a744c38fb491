/*
 * Batches per-project requests to rescan shared indexes: each rescanNow call puts an update on a
 * merging queue. When that update runs, it asks SharedIndexDownloadService to rescan this project,
 * unless the project has already been disposed.
 */
package com.intellij.indexing.shared.download

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.ui.update.MergingUpdateQueue
import com.intellij.util.ui.update.Update

@Service(Service.Level.PROJECT)
private class SharedIndexProjectRootsRefreshQueue(val project: Project) : Disposable {

  private val myUpdateQueue = MergingUpdateQueue(javaClass.simpleName, 1000,
                                                 true, null,
                                                 this, null, false)
    .usePassThroughInUnitTestMode()

  override fun dispose() {
  }

  fun rescanNow() {
    // Every update has the same identity "this", so calls that arrive within the 1000 ms window
    // merge into one rescan.
    myUpdateQueue.queue(object : Update("this") {
      override fun run() {
        if (project.isDisposed) return
        service<SharedIndexDownloadService>().rescanNow(project)
      }
    })
  }
}
