/*
 * Plans uploads and removals of shared index files against a target snapshot. Each local shared
 * index becomes a triple of index, metadata and sha256 entries. A triple already present with the
 * same sha256 and metadata is skipped. Otherwise its paths get sha-based suffixes until they
 * collide with nothing in the target or in triples planned earlier. A separate pass reads every
 * index.json listing and removes shared index files that no listing references, together with
 * listings that fail validation.
 */
package com.intellij.indexing.shared.cdn

import com.fasterxml.jackson.databind.node.ArrayNode

/**
 * Delegating to List lets a whole triple be passed to addAll as its three entries.
 */
private data class SharedIndexUploadEntry(
  val index: CdnUploadEntry,
  val metadata: CdnUploadEntry,
  val sha256: CdnUploadEntry,
) : List<CdnUploadEntry> by mutableListOf(index, metadata, sha256)

private fun CdnSnapshotSharedIndexEntry.generateSharedIndexUpload(unique: String = ""): SharedIndexUploadEntry? {
  /**
   * A missing metadata yields null, which the planner treats as a broken entry.
   */
  val metadata = this.metadata ?: return null
  val uploadNames = compression.toUploadNames("data/${metadata.sharedIndexBinaryPath}/${metadata.entryName}-${metadata.os}-${metadata.weakVersion}${unique}")
  val index = CdnUploadEntry.streamEntry(uploadNames.indexKey, "application/xz", indexEntry)
  val metadataEntry = CdnUploadEntry.dataEntry(uploadNames.metadataKey, "application/json") { metadata.metadataBytes }
  val sha256Entry = CdnUploadEntry.dataEntry(uploadNames.sha256Key, "text/plain") { sha256.toByteArray(Charsets.UTF_8) }
  return SharedIndexUploadEntry(index, metadataEntry, sha256Entry)
}

private fun CdnSnapshotSharedIndexEntry.generateSharedIndexUpload(
  targetSnapshot: CdnContentsPredicate,
): Pair<SharedIndexUploadEntry, CdnSnapshotSharedIndexEntryType>? {
  var unique = ""
  var upload: SharedIndexUploadEntry
  // retry with a sha-based suffix while the generated paths collide with existing ones
  do {
    upload = generateSharedIndexUpload(unique) ?: return null
    // Only a match on both sha256 and metadata counts as up to date; the index stream itself is
    // not compared.
    if (targetSnapshot.hasSameEntry(upload.sha256) && targetSnapshot.hasSameEntry(upload.metadata)) {
      println("$upload UP-TO-DATE")
      return upload to CdnSnapshotSharedIndexEntryType.OLD
    }
    // Each retry appends the same eight-character prefix again, so a second collision gives the
    // suffix twice.
    unique += "-${sha256.take(8)}"
  }
  // The loop keeps going while any key of the triple already exists.
  while (targetSnapshot.hasAnyPath(upload))

  return upload to CdnSnapshotSharedIndexEntryType.NEW
}

fun planSharedIndexFilesUpload(
  localSnapshot: CdnSnapshot,
  targetSnapshot: CdnSnapshot,
): CdnUpload {
  println("Collecting Shared Indexes for upload...")
  val newEntries = mutableListOf<CdnUploadEntry>()
  val brokenEntries = mutableListOf<CdnSnapshotEntry>()
  val predicate = targetSnapshot.contentsPredicate()
  for (index in localSnapshot.knownSharedIndexes) {
    // Passing newEntries lets the collision check see triples planned earlier in this loop, so two
    // local indexes don't get the same keys.
    val upload = index.generateSharedIndexUpload(predicate.withUploadEntries(newEntries))
    if (upload == null) {
      // All of the index's entries are marked obsolete.
      brokenEntries.addAll(index)
      continue
    }
    val (entry, kind) = upload
    if (kind == CdnSnapshotSharedIndexEntryType.NEW) {
      newEntries.addAll(entry)
    }
  }

  println("Collected ${newEntries.size} new shared indexes items to upload and ${brokenEntries.size} broken entries")
  return newCdnUpload(
    newEntries = newEntries,
    obsoleteEntries = brokenEntries
  )
}

fun planRemoveUnusedSharedIndexes(
  cdnUrls: CdnUrls,
  snapshot: CdnSnapshot,
): CdnUpload {
  println("Collecting unused shared indexes files to remove...")
  // If two indexes share a download URL, the later one wins.
  val urlToIndex = snapshot.knownSharedIndexes.associateBy { cdnUrls.downloadUrl(it) }
  val brokenJsons = mutableSetOf<CdnSnapshotEntry>()
  val usedIndexes = mutableSetOf<CdnSnapshotSharedIndexEntry>()
  for (entry in snapshot.knownIndexJsonIndexes) {
    try {
      val json = entry.json
      val version = json["list_version"]?.asText()
      // Any other list_version, including a missing one, marks the whole listing broken.
      if (version != "1") {
        throw IllegalArgumentException("version should be correct, but was $version in $json")
      }

      val entries = json["entries"] as? ArrayNode ?: throw IllegalArgumentException("entries are missing in $json")
      entries.forEachIndexed { index, entryInfo ->
        val url = entryInfo["url"]?.asText() ?: throw IllegalArgumentException("url is missing at index $index")
        // only the presence of sha256 is validated
        entryInfo["sha256"]?.asText() ?: throw IllegalArgumentException("sha256 is missing at index $index")
        val usedIndex = urlToIndex[url] ?: throw IllegalArgumentException("URL $url is not included in the snapshot at $index!")
        usedIndexes.add(usedIndex)
      }
    }
    catch (t: Throwable) {
      println("Failed to check $entry: ${t.message}")
      brokenJsons.addAll(entry)
    }
  }

  // Every key of a referenced index is kept. Only candidate shared index files outside this set
  // are removed.
  val indexesToKeep = usedIndexes.flatMap { sharedIndex -> sharedIndex.map { it.key } }.toSet()
  val unusedSharedIndexes = snapshot.candidateEntries().candidateSharedIndexFiles.filter { it.key !in indexesToKeep }
  println("Detected ${brokenJsons.size} broken index.json files and ${unusedSharedIndexes.size} unused shared index files")
  return newCdnUpload(
    newEntries = emptyList(),
    obsoleteEntries = (brokenJsons + unusedSharedIndexes).toList()
  )
}
