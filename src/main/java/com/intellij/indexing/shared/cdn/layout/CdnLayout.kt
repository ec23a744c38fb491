package com.intellij.indexing.shared.cdn.layout

import com.intellij.indexing.shared.cdn.CdnContext
import com.intellij.indexing.shared.cdn.CdnIndexJsonItemInfo
import com.intellij.indexing.shared.cdn.countGroupedItems
import com.intellij.indexing.shared.cdn.loadEntries
import com.intellij.indexing.shared.cdn.xzUnpacked
import com.intellij.indexing.shared.cdn.indexJson.CdnIndexJsonGroup
import com.intellij.indexing.shared.cdn.indexJson.buildIndexJsonGroups
import com.intellij.indexing.shared.cdn.indexJson.generateIndexJsonUploadEntry
import com.intellij.indexing.shared.cdn.indexJson.loadIndexJsonContent
import com.intellij.indexing.shared.cdn.listJson.buildListJsonGroups
import com.intellij.indexing.shared.cdn.listJson.generateListJsonUploadEntry
import com.intellij.indexing.shared.cdn.snapshot.CdnSnapshot

/**
 * Returns the smallest consistent set of resources to upload: the affected indexes, their
 * regenerated index.json groups, and every list.json group referring to any of those.
 */
fun buildAffectedCdnLayout(
  context: CdnContext,
  indexesToUpload: List<CdnIndexJsonItemInfo>,  // new or changed indexes
  remoteSnapshot: CdnSnapshot,
): CdnAffectedLayout {
  // Index.json level

  // First, we find all affected index.json groups that we already know should definitely be updated since they directly contain the indexes we ourselves are uploading or updating
  val initialIndexJsonGroupsToUpdate = buildIndexJsonGroups(indexesToUpload)
  // An index may fall into several groups, so the flattened list is deduplicated before being
  // treated as the upload set.
  val indexesToUploadAfterGrouping = initialIndexJsonGroupsToUpdate.values.flatten().distinct()
  // URLs identify an upload index in the filter below; two items with the same URL count as the
  // same index.
  val indexesEntriesUrlsToUploadAfterGrouping = indexesToUploadAfterGrouping.mapTo(hashSetOf()) { it.url }
  
  // Knowing the affected index.json groups, we will find all their indexes that are on the CDN currently, as well as the indexes that we are going to upload.
  // This is because we certainly will be getting a few indexes that already exist and are not affected by the upload, so they store possibly out-of-date entries on their index.json.
  println("Computing existing items for the affected index.json groups, they will be used in index.json content re-generation")
  val existingRemoteIndexesFromAffectedIndexJsons = getExistingRemoteIndexesFromIndexJsons(
      context = context,
      remoteSnapshot = remoteSnapshot,
      indexJsons = initialIndexJsonGroupsToUpdate.keys
  )
  // Now, we filter the index.json groups that are actually affected by the upload.
  // Here, we may leave only these groups, that have at least one of our uploading indexes in them.
  // This is done because we will re-pack the whole index.json group regardless of whether this group originally contained our uploading index or not
  val fullIndexJsonGroupsToUpdate = buildIndexJsonGroups(existingRemoteIndexesFromAffectedIndexJsons + indexesToUploadAfterGrouping)
    .filterKeys { it in initialIndexJsonGroupsToUpdate.keys }
    .filterValues { group -> group.any { it.url in indexesEntriesUrlsToUploadAfterGrouping } }
  println("Collected ${fullIndexJsonGroupsToUpdate.size} index.json groups (covering ${fullIndexJsonGroupsToUpdate.values.countGroupedItems()} shared indexes) to update")
  
  // All indexes of the affected groups, and the regenerated index.json entries for those groups
  val affectedIndexes = fullIndexJsonGroupsToUpdate.values.flatten().distinct()
  val finalIndexJsonsToUpdate = fullIndexJsonGroupsToUpdate
      .map { (group, indexes) -> generateIndexJsonUploadEntry(context.xzCompressorSettings, group, indexes) }
  
  // List.json level
  
  // First, let's find the affected list.json groups, that we know will need an update
  val initialListJsonGroupsToUpdate = buildListJsonGroups(finalIndexJsonsToUpdate)
  
  // Now, we're going to find all index.json groups within those affected list.json groups that need an update,
  // and filter all index.json things that we're not going to update at all. This needs to be done because we
  // need the whole hierarchy of resources starting from shared indexes and ending with list.json to remain intact and shippable. 
  println("Computing existing items for the affected list.json groups, they will be used in list.json content re-generation")
  // Remote index.json entries come first and the regenerated ones last, so a regenerated group is
  // grouped alongside the remote entries and not dropped.
  val fullListJsonGroupsToUpdate = buildListJsonGroups(remoteSnapshot.indexJsons + finalIndexJsonsToUpdate)
    .filterKeys { it in initialListJsonGroupsToUpdate }
  println("Collected ${fullListJsonGroupsToUpdate.size} list.json groups (covering ${fullListJsonGroupsToUpdate.values.countGroupedItems()} index.json groups) to update")
  
  // Now we're ready to generate all the blobs that will be on the CDN after the completion of the update process.
  // They will be computed from the resulting full list.json groups, as their filtered versions no longer contain
  // all resources we use in our get-shared-index request. 
  val finalListJsonsToUpdate = fullListJsonGroupsToUpdate
      .map { (group, items) -> generateListJsonUploadEntry(context.xzCompressorSettings, group, items) }
  
  // Only the xz-compressed blobs of the regenerated index.json and list.json entries are carried
  // forward.
  return CdnAffectedLayout(
      affectedIndexes = affectedIndexes,
      indexJsonsToUpdate = finalIndexJsonsToUpdate.map { it.xz },
      listJsonsToUpdate = finalListJsonsToUpdate.map { it.xz },
  )
}

/**
 * Returns the remote shared indexes listed by the given index.json groups that still exist in the
 * snapshot; an empty result is possible when none of the groups are on the CDN yet.
 */
private fun getExistingRemoteIndexesFromIndexJsons(
  context: CdnContext,
  remoteSnapshot: CdnSnapshot,
  indexJsons: Collection<CdnIndexJsonGroup>,
): List<CdnIndexJsonItemInfo> {
  // Groups with no entry in the remote snapshot contribute nothing here; groups sharing one key
  // are loaded once.
  val existingRemoteIndexJsonsToUpdate = indexJsons
      .mapNotNull { remoteSnapshot.findEntry(it.indexJsonKey) }
      .distinctBy { it.key }
  // Built as a hash set so the per-entry membership check below stays constant time.
  val allRemoteIndexEntriesUrls = remoteSnapshot.sharedIndexes.mapTo(hashSetOf()) { context.downloadUrl(it.indexEntry) }
  return context.loadEntries(
      existingRemoteIndexJsonsToUpdate,
      { this }
  ) { indexJson, data ->
    loadIndexJsonContent(indexJson, data.xzUnpacked())
  }.flatten()
      .distinctBy { it.url }
      .filter { it.url in allRemoteIndexEntriesUrls }
      .also { println("Collected ${it.size} shared indexes from the existing ${existingRemoteIndexJsonsToUpdate.size} index.json groups") }
}
