package com.intellij.indexing.shared.download

import com.intellij.indexing.shared.message.SharedIndexesBundle
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry

/** The log of shared index lookups and downloads. */
val downloadLogger: Logger = Logger.getInstance("#com.intellij.indexing.shared.download")

/** Whether shared indexes are downloaded at all (registry key `shared.indexes.download`). */
internal val isEnabled: Boolean
  get() = Registry.`is`("shared.indexes.download")

/** Runs [action] with the project's indexing paused when the pause-indexing setting is on. */
internal fun Project?.suspendIndexingIfNeededWhileDownloading(action: () -> Unit) {
  if (this == null || !ApplicationManager.getApplication().service<SharedIndexDownloadConsentStore>().pauseIndexing) {
    action()
    return
  }
  DumbService.getInstance(this).suspendIndexingAndRun(SharedIndexesBundle.message("progress.text.resolving.shared.indexes.installing"), action)
}
