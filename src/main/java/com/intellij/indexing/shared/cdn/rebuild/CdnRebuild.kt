/*
 * Plans a full rebuild of the CDN from its current remote entries. The remote entries are
 * snapshotted, and each shared index found there is paired with its loaded metadata and download
 * URL. The layout is then recomputed against an empty snapshot, and the plan re-uploads its
 * index.json and list.json entries while removing every remote entry the layout no longer
 * references.
 */
package com.intellij.indexing.shared.cdn.rebuild

import com.intellij.indexing.shared.cdn.CdnContext
import com.intellij.indexing.shared.cdn.CdnEntry
import com.intellij.indexing.shared.cdn.CdnUpdatePlan
import com.intellij.indexing.shared.cdn.layout.CdnAffectedLayout
import com.intellij.indexing.shared.cdn.layout.buildAffectedCdnLayout
import com.intellij.indexing.shared.cdn.loadSharedIndexesMetadata
import com.intellij.indexing.shared.cdn.snapshot.buildCdnSnapshot
import com.intellij.indexing.shared.cdn.upload.CdnUploadDataEntry

fun rebuildCdnLayout(
  context: CdnContext,
  remoteEntries: Iterable<CdnEntry>,
): CdnUpdatePlan {
  val remoteSnapshot = buildCdnSnapshot(remoteEntries)

  val indexesToRebuild = remoteSnapshot.sharedIndexes
    .let { context.loadSharedIndexesMetadata(it) }
    .map { CdnIndexJsonRebuildItemInfo(context.downloadUrl(it.entries.indexEntry), it) }

  // println returns Unit, so let only logs the message before the build; the empty snapshot stands
  // for a CDN with no existing entries.
  val (indexes, indexJsons, listJsons) = println("Computing CDN layout as if all its current entries should be uploaded from the scratch").let {
    buildAffectedCdnLayout(context, indexesToRebuild, buildCdnSnapshot(emptyList()))
      .checkCdnLayout()
  }

  val allActualEntries = indexJsons.asSequence() + listJsons.asSequence() + indexes.asSequence().flatMap { it.entries }
  val allActualKeys = allActualEntries.mapTo(LinkedHashSet()) { it.key }

  return CdnUpdatePlan(
    newEntries = indexJsons + listJsons,
    removeEntries = remoteSnapshot.entries.filter { it.key !in allActualKeys }
  )
}

private fun CdnAffectedLayout.checkCdnLayout(): Triple<List<CdnIndexJsonRebuildItemInfo>, List<CdnUploadDataEntry>, List<CdnUploadDataEntry>> {
  return Triple(
    affectedIndexes.downcastList(CdnIndexJsonRebuildItemInfo::class.java),
    indexJsonsToUpdate.downcastList(CdnUploadDataEntry::class.java),
    listJsonsToUpdate.downcastList(CdnUploadDataEntry::class.java))
}

@Suppress("UNCHECKED_CAST")
private fun <E1, E2: E1> List<E1>.downcastList(cls: Class<E2>): List<E2> {
  // Every element is checked up front because the cast below is unchecked under erasure; any
  // mismatch throws IllegalArgumentException.
  require(all(cls::isInstance)) { "Passed list should contains only $cls but was: ${this}" }
  return this as List<E2>
}
