package com.intellij.indexing.shared.cdn

/** Checks that [indexKey] ends with corresponding entry's [compression] extension. Example: index.ijx.xz matches XZ */
class CdnSnapshotSharedIndexEntryMatch(
  private val indexKey: String,
  val compression: CdnSnapshotSharedIndexEntryCompression) {
  init {
    // Construction throws IllegalArgumentException when the key lacks the extension.
    require(indexKey.endsWith(compression.ext)) { "Invalid key $indexKey for $this" }
  }

  fun <Y> matchMetadataKey(lookup: (metadataKey: String) -> Y?): Y? {
    // Example: "idx.ijx.xz" with XZ looks up "idx.metadata.json"; null comes back when lookup
    // returns null.
    return lookup(indexKey.removeSuffix(compression.ext) + ".metadata.json")
  }

  fun <Y> matchSha256Key(lookup: (sha256Key: String) -> Y?): Y? {
    return lookup(indexKey.removeSuffix(compression.ext) + ".sha256")
  }
}
