package com.intellij.indexing.shared.cdn.upload

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.intellij.indexing.shared.cdn.CdnContext
import com.intellij.indexing.shared.cdn.CdnEntry
import com.intellij.indexing.shared.cdn.CdnUpdatePlan
import com.intellij.indexing.shared.cdn.layout.buildAffectedCdnLayout
import com.intellij.indexing.shared.cdn.loadSharedIndexesMetadata
import com.intellij.indexing.shared.cdn.snapshot.CdnSnapshotSharedIndexEntriesAndMetadata.Companion.getUploadKeys
import com.intellij.indexing.shared.cdn.snapshot.buildCdnSnapshot

/**
 * Plans the upload of the shared indexes found among [localEntries] that are not among [remoteEntries] yet (each
 * as index file, `.metadata.json` and `.sha256` under `data/`), together with the index.json and list.json files
 * that must list them. Nothing is removed; indexes that the layout rules drop are not uploaded.
 */
fun uploadNewEntries(context: CdnContext, localEntries: List<CdnEntry>, remoteEntries: List<CdnEntry>): CdnUpdatePlan {
  val localSnapshot = buildCdnSnapshot(localEntries)
  if (localSnapshot.sharedIndexes.isEmpty()) return CdnUpdatePlan()
  val remoteSnapshot = buildCdnSnapshot(remoteEntries)

  val om = jacksonObjectMapper()
  val knownKeys = HashSet(remoteSnapshot.keys)
  val uploads = context.loadSharedIndexesMetadata(localSnapshot.sharedIndexes).mapNotNull { item ->
    val keys = item.getUploadKeys()
    val newKeys = listOf(keys.indexKey, keys.metadataKey, keys.sha256Key)
    // Skips indexes already on the CDN or already planned
    if (newKeys.any { it in knownKeys }) return@mapNotNull null
    knownKeys += newKeys
    val indexEntry = CdnUploadAnotherEntry(keys.indexKey, item.compression.contentType, item.entries.indexEntry)
    SharedIndexUploadEntries(
      url = context.downloadUrl(indexEntry),
      source = item,
      indexEntry = indexEntry,
      metadataEntry = CdnUploadDataEntry(keys.metadataKey, CdnUploadEntry.JSON) { om.writerWithDefaultPrettyPrinter().writeValueAsBytes(item.metadataJson) },
      sha256Entry = CdnUploadDataEntry(keys.sha256Key, CdnUploadEntry.TEXT) { item.sha256.toByteArray(Charsets.UTF_8) },
    )
  }
  println("Collected ${uploads.size} new shared indexes to upload")
  if (uploads.isEmpty()) return CdnUpdatePlan()

  val layout = buildAffectedCdnLayout(context, uploads, remoteSnapshot)
  return CdnUpdatePlan(
    newEntries = layout.affectedIndexes.filterIsInstance<SharedIndexUploadEntries>().flatten() +
                 layout.indexJsonsToUpdate + layout.listJsonsToUpdate
  )
}
