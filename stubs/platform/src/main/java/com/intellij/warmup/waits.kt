// Stand-in for the IDE platform's warmup waits: a headless command waits for the indexes to be ready and
// for the background work of the opened project to end.
package com.intellij.warmup

import com.intellij.openapi.progress.ProgressManager
import com.intellij.util.indexing.FileBasedIndex
import com.intellij.util.indexing.FileBasedIndexEx

suspend fun waitIndexInitialization() {
  (FileBasedIndex.getInstance() as FileBasedIndexEx).waitUntilIndicesAreInitialized()
}

/** Waits until no backgroundable task runs (e.g. a download that a startup activity queued). */
suspend fun waitUntilProgressTasksAreFinishedOrFail() {
  ProgressManager.getInstance().waitForBackgroundTasks()
}
