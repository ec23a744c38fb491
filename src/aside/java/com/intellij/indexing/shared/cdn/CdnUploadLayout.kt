package com.intellij.indexing.shared.cdn

import java.util.TreeSet

fun buildCdnLayout(
  context: CdnUploadContext,
  allPossibleUploads: List<CdnIndexJsonItemInfo>,
  remoteIndex: CdnSnapshot,
): CdnNewEntriesUpload {
  /*
  Purpose of the method:
  1. find all new and already uploaded index-file entries which reuse the some shared-index files(page-file).
  2. remove all invalid index-files that reference removed shared files.
  3. check that each referenced shared index link is in sync between remote index.json and resulted upload of new entries
  (2 should generate metadata part of the upload and 3 must be uploaded again
  to have valid metadata in remote index.json).
  4. generate final shared-index upload according to the plan.
  5. generate list of shared indexes upload
  */

  val affectedIndexFilesAndUploads = planIndexJsonFiles(allPossibleUploads)
  val affectedUploadsPredicate = affectedIndexFilesAndUploads.values.flatten().mapTo(HashSet(), CdnIndexJsonItemInfo::url)

  // Only entries already present remotely need reloading; keys with no remote entry are new files
  // and yield nothing here.
  val existingItemsWithSharedIndexFilesReused = affectedIndexFilesAndUploads.keys.mapNotNull { remoteIndex.findEntry(it.indexEntryXzPath) }
  val affectedIndexEntries = existingItemsWithSharedIndexFilesReused.distinctBy(CdnEntry::key)

  val allKnownExistingUrls = remoteIndex.knownSharedIndexes.mapTo(HashSet()) { context.downloadUrl(it.indexEntry) }
  // Existing items are merged with new uploads below so a rewritten index-json keeps entries that
  // other uploads still reference.
  val existingIndexEntries = loadRemoteEntries(context, affectedIndexEntries, { this }, { key, data ->
    loadIndexJsonContent(key, data.xzUnpacked()).mapNotNull(context::processMetadata)
  }).flatten()
    // to filter out shared index files that removed and not referenced from existing shared indexes
    .distinctBy(CdnIndexJsonItemInfo::url)
    .filter { allKnownExistingUrls.contains(it.url) }

  // Planning again over old plus new items rebuilds each file's full content, but only files
  // touched by new uploads are kept.
  val finalIjxFilesAndUploads = planIndexJsonFiles(existingIndexEntries + affectedIndexFilesAndUploads.values.flatten())
    // keep only index-json files that are affected by the new uploads
    .filterKeys { it in affectedIndexFilesAndUploads }

  // A file is regenerated only if it holds at least one url from the new uploads, so unchanged
  // files are not uploaded again.
  val affectedIjxUploadsAndFiles = finalIjxFilesAndUploads.filter { ijx -> ijx.value.any { it.url in affectedUploadsPredicate } }
  val finalIJXUpload = affectedIjxUploadsAndFiles.values.flatten().distinct()
  val finalIndexUpload = affectedIjxUploadsAndFiles.map { (ijxFile, uploads) -> generateIndexJsonUpload(context.xzCompressorSettings, ijxFile, uploads) }

  val affectedListUpload = planListJsonFiles(finalIndexUpload)
  // List files are planned over known and new index-json files together, otherwise a rewritten
  // list would drop existing entries.
  val finalListUpload = planListJsonFiles(remoteIndex.knownIndexJsonIndexes + finalIndexUpload)
    .filterKeys { it in affectedListUpload }
    .map { (list, indexes) -> generateListJsonUpload(context.xzCompressorSettings, list, indexes) }

  return CdnNewEntriesUpload(finalIJXUpload, finalIndexUpload, finalListUpload)
}

fun rebuildCdnLayout(context: CdnUploadContext, remoteSnapshot: CdnSnapshot): CdnUpload {
  val indexesToUpload = loadLocalSharedIndexInfo(context, remoteSnapshot.knownSharedIndexes).map { 
    CdnIndexJsonRebuildItemInfo(context.downloadUrl(it.ijx.indexEntry), it) 
  }
  val uploadPlan = buildCdnLayout(context, indexesToUpload, buildCdnSnapshot(emptyList()))

  // The rebuild path passes an empty remote snapshot, so every planned item must come from the
  // local info; any other item type means the plan mixed in new uploads.
  require(uploadPlan.finalIJXUpload.all { it !is SharedIndexUploadEntry }) { "There must be no Cdn Shared Index Upload actions as we processing local snapshot, but were $uploadPlan" }
  require(uploadPlan.finalIJXUpload.all { it is CdnIndexJsonRebuildItemInfo }) { "There must be only our items for shared index, but were $uploadPlan" }

  val uploadGeneratedItems = (uploadPlan.finalIndexUpload.flatten() + uploadPlan.finalListUpload.flatten())
  val actualItemKeys = uploadGeneratedItems.mapTo(HashSet(), CdnUploadEntry::key) +
                       uploadPlan.finalIJXUpload.flatMap { (it as CdnSharedIndexLocalInfo).ijx }.mapTo(TreeSet(), CdnEntry::key)
  // Remote keys not produced by this rebuild are returned separately so the caller can treat them
  // as stale.
  val unknownKeys = remoteSnapshot.knownKeys.filter { it.key !in actualItemKeys }
  return CdnUpload(uploadGeneratedItems, unknownKeys)
}
