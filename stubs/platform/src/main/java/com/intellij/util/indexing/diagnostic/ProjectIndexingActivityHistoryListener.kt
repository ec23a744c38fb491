// Stand-in for the IDE platform's ProjectIndexingActivityHistoryListener (app-level topic): told what each
// scanning and each dumb indexing of a project did, once it is finished.
package com.intellij.util.indexing.diagnostic

import com.intellij.util.messages.Topic

interface ProjectIndexingActivityHistoryListener {
  fun onFinishedScanning(history: ProjectScanningHistory) {}

  fun onFinishedDumbIndexing(history: ProjectDumbIndexingHistory) {}

  companion object {
    @JvmField
    val TOPIC: Topic<ProjectIndexingActivityHistoryListener> = Topic(ProjectIndexingActivityHistoryListener::class.java)
  }
}
