/*
 * Builds a CDN upload plan from the remote snapshot by chaining fixed planning steps and
 * caller-supplied hooks through combine.
 */
@file:JvmName("CdnHandlerKt")

package com.intellij.indexing.shared.cdn

fun planCdnUpload(
  urls: CdnUrls,
  localSnapshot: CdnSnapshot,
  remoteSnapshot: CdnSnapshot
): CdnUploadPlan = planCdnUpload(urls, localSnapshot, remoteSnapshot, emptyList(), emptyList())

fun planCdnUpload(
  urls: CdnUrls,
  localSnapshot: CdnSnapshot,
  remoteSnapshot: CdnSnapshot,
  updateMergedSnapshot: List<(CdnSnapshot) -> CdnUpload> = emptyList(),
  finalizeSnapshot: List<(CdnSnapshot) -> CdnUpload> = emptyList()
): CdnUploadPlan {
  var plan = newCdnPlan(remoteSnapshot)
    .combine { planSharedIndexFilesUpload(localSnapshot, it) }
  // Caller hooks run after the shared index files are planned, but before index JSON, cleanup and
  // list files.
  for (update in updateMergedSnapshot) {
    plan = plan.combine(update)
  }
  plan = plan
    .combine { planIndexJsonFilesUpload(urls, it) }
    .combine { planRemoveUnusedSharedIndexes(urls, it) }
    .combine { planListFilesUpload(it) }
  // Finalize hooks are combined last, after the list files step.
  for (update in finalizeSnapshot) {
    plan = plan.combine(update)
  }
  return plan
}
