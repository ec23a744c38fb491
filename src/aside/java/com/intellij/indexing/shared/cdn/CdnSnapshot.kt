/*
 * Builds a sorted, duplicate-free picture of CDN storage from a flat list of entries. Those
 * entries are grouped into shared indexes with their metadata and sha256 companions, and into
 * index.json and list.json files with their .xz and .sha256 companions. Construction also builds
 * the candidate split and the contents predicate once, so an inconsistent listing fails while the
 * snapshot is being built.
 */
package com.intellij.indexing.shared.cdn

/**
 * This class contains Files info on the moment it is created.
 *
 * A snapshot of the CDN state: all known keys, together with the shared index,
 * index.json and list.json entries recognized among them.
 */
data class CdnSnapshot(
  val knownKeys: Collection<CdnSnapshotEntry>,
  val knownSharedIndexes: Collection<CdnSnapshotSharedIndexEntry>,
  val knownIndexJsonIndexes: Collection<CdnSnapshotIndexJsonEntry>,
  val knownListJsonIndexes: Collection<CdnSnapshotListJsonEntry>,
)

/**
 * Sums every key, companions included, so an empty snapshot reports 0.
 */
val CdnSnapshot.totalSize: Long
  get() = knownKeys.sumOf { it.contentLength }

fun buildCdnSnapshot(allFiles: Iterable<CdnSnapshotEntry>): CdnSnapshot = cdnSnapshotImpl(allFiles)

fun emptyCdnSnapshot(): CdnSnapshot = buildCdnSnapshot(emptyList())

private fun cdnSnapshotImpl(allFiles: Iterable<CdnSnapshotEntry>): CdnSnapshot {
  // Each key must appear once; a repeated key throws IllegalStateException listing all its
  // entries, and sorting keeps every derived view in key order.
  val allKeys = allFiles
    .groupBy { it.key }
    .mapValues { (_, fileList) ->
      fileList.singleOrNull() ?: error("Duplicate keys detected: $fileList")
    }
    .toSortedMap()

  val sharedIndexEntries = allKeys.values.mapNotNull {
    val indexKey = it.key
    // An entry is skipped, though still kept in knownKeys, when it has no recognized extension or
    // lacks either companion entry.
    val indexExt = CdnSnapshotSharedIndexEntryCompression.findExtension(indexKey) ?: return@mapNotNull null
    val metadataEntry = indexExt.matchMetadataKey(allKeys::get) ?: return@mapNotNull null
    val sha256Entry = indexExt.matchSha256Key(allKeys::get) ?: return@mapNotNull null
    CdnSnapshotSharedIndexEntry(it, metadataEntry, sha256Entry, indexExt.compression)
  }

  val indexKeys = sharedIndexEntries.associateBy { it.indexEntry.key }.toSortedMap()

  // For "a/index.json" both "a/index.json.xz" and "a/index.json.sha256" must exist; otherwise, or
  // when the factory returns null, the entry is dropped.
  fun <Y> collectJsonEntries(mainNameFilter: (CdnSnapshotEntry) -> Boolean,
                             factory: (CdnSnapshotEntry, CdnSnapshotEntry, CdnSnapshotEntry) -> Y?): Map<String, Y> {
    return allKeys.values.filter(mainNameFilter).mapNotNull {
      val indexXzKey = it.key + ".xz"
      val indexShaKey = it.key + ".sha256"
      val indexXzEntry = allKeys[indexXzKey] ?: return@mapNotNull null
      val indexSha = allKeys[indexShaKey] ?: return@mapNotNull null
      val item = factory(it, indexXzEntry, indexSha) ?: return@mapNotNull null
      it.key to item
    }.toMap().toSortedMap()
  }

  val indexEntries = collectJsonEntries(
    mainNameFilter = { it.key.endsWith("/index.json") },
    factory = ::CdnSnapshotIndexJsonEntry
  )

  val listEntries = collectJsonEntries(
    mainNameFilter = { it.key.endsWith("/list.json") },
    factory = ::CdnSnapshotListJsonEntry
  )

  val snapshot = CdnSnapshot(
    knownKeys = allKeys.values,
    knownSharedIndexes = indexKeys.values,
    knownIndexJsonIndexes = indexEntries.values,
    knownListJsonIndexes = listEntries.values,
  )

  // Just to make sure the derived views can be built without failing
  snapshot.contentsPredicate()
  snapshot.candidateEntries()

  return snapshot
}

fun CdnSnapshot.candidateEntries(): CdnSnapshotCandidateEntries {
  // Each set is filtered independently from every key, so one key could land in more than one set.
  val candidateSharedIndexFiles = knownKeys.filter { it.isSharedIndexRelatedEntry }.toSet()
  val candidateIndexJsonEntries = knownKeys.filter { it.isIndexJsonRelatedEntry }.toSet()
  val candidateListJsonEntries = knownKeys.filter { it.isListJsonRelatedEntry }.toSet()

  // Unions the pairwise overlaps; a key claimed by two categories makes require throw
  // IllegalArgumentException naming it.
  val intersectedCandidates =
    (candidateIndexJsonEntries intersect candidateSharedIndexFiles) +
    (candidateIndexJsonEntries intersect candidateListJsonEntries) +
    (candidateSharedIndexFiles intersect candidateListJsonEntries)

  require(intersectedCandidates.isEmpty()) {
    "Candidate files should not intersect, but were: $intersectedCandidates"
  }

  return CdnSnapshotCandidateEntries(candidateSharedIndexFiles, candidateIndexJsonEntries, candidateListJsonEntries)
}

fun CdnSnapshot.contentsPredicate(): CdnContentsPredicate = knownKeys.toContentsPredicate()
