/*
 * A request that fills the target caches by unpacking the one given .ijx archive through
 * copyFromIjx; its presentable string names that archive.
 */
package com.intellij.indexing.shared.turbocharger

import com.intellij.indexing.shared.message.SharedIndexesBundle
import com.intellij.openapi.progress.ProgressIndicator
import java.nio.file.Path

internal class SharedCachesCopyIjxRequest(private val ijx: Path) : SharedCachesRequest {
  override val presentableString: String
    get() = SharedIndexesBundle.message("shared.caches.copy.req.presentable.str", ijx)

  override fun download(target: IsolatedCachePaths, progressIndicator: ProgressIndicator) =
    copyFromIjx(target, progressIndicator) { ijx }
}
