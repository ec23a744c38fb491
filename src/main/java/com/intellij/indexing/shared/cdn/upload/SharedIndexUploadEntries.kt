/*
 * Groups the index, metadata and SHA-256 upload entries of one shared index into a single value
 * that iterates them as a list and answers snapshot queries through its source.
 */
package com.intellij.indexing.shared.cdn.upload

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.indexing.shared.cdn.CdnIndexJsonItemInfo
import com.intellij.indexing.shared.cdn.metadata.CdnSharedIndexMetadata
import com.intellij.indexing.shared.cdn.metadata.IndexEntryCompression
import com.intellij.indexing.shared.cdn.snapshot.CdnSnapshotSharedIndexEntries
import com.intellij.indexing.shared.cdn.snapshot.CdnSnapshotSharedIndexEntriesAndMetadata

/**
 * Iteration order is fixed as index, metadata, then SHA-256; the list is built once from the
 * constructor arguments, so copy() gets a fresh list.
 */
data class SharedIndexUploadEntries(override val url: String,
                                    val source: CdnSnapshotSharedIndexEntriesAndMetadata,
                                    val indexEntry: CdnUploadEntry,
                                    val metadataEntry: CdnUploadEntry,
                                    val sha256Entry: CdnUploadEntry) : List<CdnUploadEntry> by listOf(
  indexEntry,
  metadataEntry,
  sha256Entry),
                                                                      CdnSnapshotSharedIndexEntriesAndMetadata by source, CdnIndexJsonItemInfo {
  /**
   * Replaces the generated toString, so url, source and the metadata entry are left out of the
   * text.
   */
  override fun toString(): String = "SharedIndexUploadEntries(indexEntry=$indexEntry, sha256=$sha256)"
}
