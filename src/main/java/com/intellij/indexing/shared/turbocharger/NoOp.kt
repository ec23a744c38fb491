package com.intellij.indexing.shared.turbocharger

import com.intellij.indexing.shared.message.SharedIndexesBundle
import com.intellij.openapi.progress.ProgressIndicator
import java.nio.file.Path

/**
 * Request that leaves the project's isolated caches as they are: the project opens with what it has.
 */
internal class NoOp(private val projectPath: Path) : SharedCachesRequest {
  override val presentableString: String
    get() = SharedIndexesBundle.message("shared.caches.noop.req.presentable.str", projectPath)

  override fun download(target: IsolatedCachePaths, progressIndicator: ProgressIndicator) {}
}
