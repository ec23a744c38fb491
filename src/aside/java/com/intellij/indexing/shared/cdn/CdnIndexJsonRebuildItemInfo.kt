/*
 * Pairs an upload URL with local shared-index info and delegates the local-info members to that
 * info.
 */
package com.intellij.indexing.shared.cdn

internal class CdnIndexJsonRebuildItemInfo(
  override val url: String,
  info: CdnSharedIndexLocalInfo,
) : CdnIndexJsonItemInfo, CdnSharedIndexLocalInfo by info {

  override fun toString() = "CdnIndexJsonRebuildItemInfo{${ijx.indexEntry}, ${sha256})"
}
