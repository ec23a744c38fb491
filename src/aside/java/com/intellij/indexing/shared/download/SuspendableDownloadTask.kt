/*
 * Wraps a download run as an executor task: it shows backgroundable progress and runs the
 * service's resolve, download and install step inside suspendIndexingIfNeededWhileDownloading.
 */
package com.intellij.indexing.shared.download

import com.intellij.openapi.project.Project

internal class SuspendableDownloadTask(
  private val project: Project?,
  private val downloadService: SharedIndexDownloadService,
  private val authRequests: List<Pair<SharedIndexSuggestion, SharedIndexLookupRequest>>,
) : (DownloadTaskContext) -> Unit {
  override fun invoke(ctx: DownloadTaskContext) {
    suspendIndexingIfNeededWhileDownloading(project) {
      ctx.ensureBackgroundableProgressShown()
      downloadService.resolveAndDownloadAndInstallIndexes(project, ctx.indicator, authRequests)
    }
  }
}
