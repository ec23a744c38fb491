// Stand-in for the IDE platform's warmup waits: a headless command waits for the indexes to be ready and
// for the background work of the opened project to end.
package com.intellij.warmup

import com.intellij.util.indexing.FileBasedIndex
import com.intellij.util.indexing.FileBasedIndexEx

suspend fun waitIndexInitialization() {
  (FileBasedIndex.getInstance() as FileBasedIndexEx).waitUntilIndicesAreInitialized()
}

/** The stand-in host runs a project's startup work in place while it opens it, so none is left running. */
suspend fun waitUntilProgressTasksAreFinishedOrFail() {}
