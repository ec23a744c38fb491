package com.intellij.indexing.shared.cdn

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

private val validFileNameRegex = Regex("[^a-zA-Z0-9_\\-.]+", RegexOption.IGNORE_CASE)

internal fun MutableSet<String>.addEntries(upload: Iterable<CdnEntry>) {
  for (entry in upload) {
    val added = add(entry.key)
    require(added) { "Failed to replace already existing ${entry.key} with $entry" }
  }
}

internal fun uploadNewEntriesOnly(
  context: CdnUploadContext,
  localUploadEntries: Iterable<CdnEntry>,
  remoteEntriesSnapshot: CdnSnapshot,
): List<SharedIndexUploadEntry> {
  val localIndexesInRegistry = buildCdnSnapshot(localUploadEntries).knownSharedIndexes
  if (localIndexesInRegistry.isEmpty()) {
    return emptyList()
  }
  val localIndexes = context.loadLocalSharedIndexInfo(localIndexesInRegistry)
    .toList()
    .ifEmpty { return emptyList() }
  return planSharedIndexFilesUpload(context.toCdnUrls(), localIndexes, remoteEntriesSnapshot.keys)
}

internal fun CdnUploadContext.toCdnUrls(): CdnUrls {
  val context = this@toCdnUrls
  return object : CdnUrls {
    override fun downloadUrl(key: CdnEntry): String = context.downloadUrl(key)
  }
}

internal fun planSharedIndexFilesUpload(
  urls: CdnUrls,
  inputEntries: Iterable<CdnSharedIndexLocalInfo>,
  targetSnapshotPaths: Set<String>,
): List<SharedIndexUploadEntry> {
  println("Collecting Shared Indexes for upload...")
  val newPaths = hashSetOf<String>()

  val newItems = mutableListOf<SharedIndexUploadEntry>()
  val brokenEntries = mutableListOf<SharedIndexesRegistryEntry>()
  val om = jacksonObjectMapper()
  for (chunk in inputEntries) {
    val metadata = chunk.metadata
    val sharedIndexBinaryPath = metadata.sharedIndexBinaryPath

    val id = metadata.entryName.replace(validFileNameRegex, "_")
    val os = metadata.os.toLowerCase()

    val dataEntriesRoot = "data/$sharedIndexBinaryPath/$id-$os-${chunk.sha256}"
    val names = chunk.compression.toUploadNames(dataEntriesRoot)

    val index = CdnUploadAnotherEntry(names.indexKey, "application/xz", chunk.ijx.indexEntry)
    val metadataEntry =
      CdnUploadDataEntry(names.metadataKey, "application/json", { om.writerWithDefaultPrettyPrinter().writeValueAsBytes(chunk.metadataJson) })
    val sha256 = CdnUploadDataEntry(names.sha256Key, "text/plain", { chunk.sha256.toByteArray(Charsets.UTF_8) })
    val upload = SharedIndexUploadEntry(urls.downloadUrl(index), chunk, index, metadataEntry, sha256).let {
      if (targetSnapshotPaths.hasAnyPath(it) || newPaths.hasAnyPath(it)) {
        // Skip entries whose paths are already in the target snapshot or already planned for upload
        null
      } else {
        newPaths.addEntries(it)
        it
      }
    }
    newItems += upload ?: continue
  }
  println("Collected ${newPaths.size} new shared indexes items to upload and ${brokenEntries.size} broken entries")
  return newItems
}

private fun Set<String>.hasAnyPath(uploadEntry: Iterable<CdnEntry>): Boolean {
  for (entry in uploadEntry) {
    if (contains(entry.key)) return true
  }
  return false
}
