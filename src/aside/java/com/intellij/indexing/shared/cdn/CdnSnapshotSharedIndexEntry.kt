/*
 * Exposes the three entries as a fixed list of index, metadata and SHA-256 through delegation.
 * Equality and hashing use only those three entries in that order, so compression does not affect
 * them.
 */
package com.intellij.indexing.shared.cdn

import java.util.Objects

/**
 * Groups the index, metadata and SHA-256 entries of one shared index file.
 */
class CdnSnapshotSharedIndexEntry(
  val indexEntry: CdnEntry,
  val metadataEntry: CdnEntry,
  val sha256Entry: CdnEntry,
  val compression: CdnSnapshotSharedIndexEntryCompression,
) : List<CdnEntry> by listOf(indexEntry, metadataEntry, sha256Entry) {
  override fun toString(): String {
    return "SharedIndexEntry(key='${indexEntry.key}')"
  }

  override fun equals(other: Any?): Boolean {
    // The entries are compared pairwise in list order.
    return other is CdnSnapshotSharedIndexEntry && other.toList() == this.toList()
  }

  override fun hashCode(): Int {
    return Objects.hash(*toTypedArray())
  }
}
