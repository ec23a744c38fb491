/*
 * Maps index keys to a compression kind by their suffix, and builds an entry's index, metadata and
 * checksum keys from a base path.
 */
package com.intellij.indexing.shared.cdn

enum class CdnSnapshotSharedIndexEntryCompression(val ext: String, val type: String) {
  XZ(".ijx.xz", "xz"),
  GZ(".ijx.gz", "gzip"),
  PLAIN(".ijx", "plain");

  /** Matches the index file itself and its `.metadata.json` and `.sha256` companions */
  fun isSharedIndexRelatedEntry(key: String) = key.endsWith(ext) || key.endsWith(".metadata.json") || key.endsWith(".sha256")
  /**
   * With XZ, base "a/b" yields "a/b.ijx.xz", "a/b.metadata.json" and "a/b.sha256".
   */
  fun toUploadNames(basePath: String) = CdnSnapshotSharedIndexEntryUploadNames(
    indexKey = basePath + ext,
    metadataKey = basePath + ".metadata.json",
    sha256Key = basePath + ".sha256"
  )

  companion object {
    // Null when no suffix matches; otherwise the key is paired with the first matching constant.
    fun findExtension(key: String) = values().firstOrNull { key.endsWith(it.ext) }?.let { CdnSnapshotSharedIndexEntryMatch(key, it) }
    fun findType(type: String) = values().firstOrNull { it.type == type }
    fun hasExtension(key: String) = findExtension(key) != null
    fun isSharedIndexRelatedEntry(key: String) = values().any { it.isSharedIndexRelatedEntry(key) }
  }
}
