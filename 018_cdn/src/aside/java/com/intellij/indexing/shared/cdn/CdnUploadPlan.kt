package com.intellij.indexing.shared.cdn

/**
 * Carries the snapshots before and after this upload alongside it.
 */
interface CdnUploadPlan : CdnUpload {
  val snapshotInitial: CdnSnapshot
  val snapshotAfter: CdnSnapshot
}
