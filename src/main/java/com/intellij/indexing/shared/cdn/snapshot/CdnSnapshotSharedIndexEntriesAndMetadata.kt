/*
 * Derives CDN object keys for a shared index snapshot. getUploadKeys builds the index, metadata
 * and sha256 keys from metadata fields and the hash. getSharedIndexEntriesKeys works back from an
 * existing index entry's key to its sibling keys.
 */
package com.intellij.indexing.shared.cdn.snapshot

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.indexing.shared.cdn.CdnEntry
import com.intellij.indexing.shared.cdn.metadata.CdnSharedIndexMetadata
import com.intellij.indexing.shared.cdn.metadata.IndexEntryCompression

interface CdnSnapshotSharedIndexEntriesAndMetadata {
  val entries: CdnSnapshotSharedIndexEntries
  val metadata: CdnSharedIndexMetadata
  val metadataJson: ObjectNode
  val sha256: String

  val contentLength: Long get() = entries.indexEntry.contentLength
  val compression: IndexEntryCompression get() = entries.compression

  companion object {
    /**
     * All three keys share one prefix and differ only in suffix. For example, entryName "a  b", os
     * "Linux" and hash h give the prefix data/<path>/a_b-linux-h.
     */
    fun CdnSnapshotSharedIndexEntriesAndMetadata.getUploadKeys(): CdnKeys = metadata.run {
      val indexEntryPathKey = indexEntryPath
      val entryNameKey = entryName.replace(validFileNameRegex, "_")
      val osKey = os.lowercase()
      val prefix = "data/${indexEntryPathKey}/${entryNameKey}-${osKey}-${this@getUploadKeys.sha256}"
      CdnKeys(
        indexKey = "$prefix${this@getUploadKeys.compression.ext}",
        metadataKey = "$prefix$METADATA_EXT",
        sha256Key = "$prefix$SHA256_EXT"
      )
    }

    /**
     * Returns null when the key matches no known compression. Otherwise it swaps that
     * compression's extension for the metadata and sha256 extensions.
     */
    fun CdnEntry.getSharedIndexEntriesKeys(): CdnKeys? {
      val compression = IndexEntryCompression.findByKey(key) ?: return null
      return compression.run {
        CdnKeys(
          indexKey = key,
          metadataKey = key.removeSuffix(ext) + METADATA_EXT,
          sha256Key = key.removeSuffix(ext) + SHA256_EXT
        )
      }
    }

    data class CdnKeys(
      val indexKey: String,
      val metadataKey: String,
      val sha256Key: String
    )
  }
}
