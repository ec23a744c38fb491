/*
 * Groups suggestions by the auth extension that their request's auth id resolves to, and starts
 * authentication for each group. The callback gets each group's suggestions once its extension
 * reports completion. When at least one request needs auth, suggestions whose auth id resolves to
 * no extension are never passed on.
 */
package com.intellij.indexing.shared.download

import com.intellij.indexing.shared.message.SharedIndexesBundle
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.forEachWithProgress

/**
 * Calls [onAuthCompleted] with all suggestions right away if none of the requests needs an auth extension,
 * otherwise with the suggestions of each auth extension once its authentication is completed.
 */
internal fun initiateAuthIfNeeded(
  requests: List<Pair<SharedIndexSuggestion, SharedIndexLookupRequest>>,
  indicator: ProgressIndicator,
  disposable: Disposable,
  onAuthCompleted: (List<SharedIndexSuggestion>) -> Unit,
) {
  indicator.checkCanceled()

  // Requests whose auth id resolves to no extension are left out of the grouping.
  val auths = requests
    .mapNotNull { request ->
      resolveIndexDownloadAuthExtension(request.second.authId)?.to(request.first)
    }
    .groupBy({ it.first }, { it.second })

  if (auths.isEmpty()) {
    onAuthCompleted(requests.map { it.first })
    return
  }

  indicator.text = SharedIndexesBundle.message("progress.text.auth")

  downloadLogger.info("Waiting for authorization to download shared indexes using ${auths.keys.map { it.type }}.")
  // Each group gets its own share of the progress indicator. A failure in one extension is logged
  // and the loop moves on to the next group. Control-flow exceptions such as cancellation are
  // rethrown.
  auths.entries.forEachWithProgress(indicator) { (authExtension, suggestions), progress ->
    try {
      progress.text2 = authExtension.presentableName
      authExtension.checkAuthenticated(SharedIndexesBundle.message("auth.presentable.text"), suggestions, progress, disposable) {
        downloadLogger.info("Authorization ${authExtension.type} completed.")
        onAuthCompleted(suggestions)
      }
    }
    catch (t: Throwable) {
      if (t is ControlFlowException) throw t
      downloadLogger.warn("Failed to check for authentication with $authExtension. ${t.message}", t)
    }
  }
}
