/*
 * Holds the metadata and sha256 file extensions, the pattern that cleans entry names for upload
 * keys, and a grouping of one snapshot's three CDN entries.
 */
package com.intellij.indexing.shared.cdn.snapshot

import com.intellij.indexing.shared.cdn.CdnEntry
import com.intellij.indexing.shared.cdn.metadata.IndexEntryCompression

const val METADATA_EXT: String = ".metadata.json"
const val SHA256_EXT: String = ".sha256"

// Characters outside this set are replaced when building upload keys
internal val validFileNameRegex: Regex = "[^a-zA-Z0-9_\\-.]+".toRegex(RegexOption.IGNORE_CASE)

/**
 * Delegates List to index, metadata and sha256 entries in that order, so iteration yields exactly
 * these three.
 */
data class CdnSnapshotSharedIndexEntries(
  val indexEntry: CdnEntry,
  val metadataEntry: CdnEntry,
  val sha256Entry: CdnEntry,
  val compression: IndexEntryCompression,
) : List<CdnEntry> by listOf(indexEntry, metadataEntry, sha256Entry)
