package com.intellij.indexing.shared.cdn

/**
 * [SharedIndexUploadEntry] represents three required files for the CDN.
 */
data class SharedIndexUploadEntry(
  val ijx: CdnUploadEntry,
  val metadata: CdnUploadEntry,
  val sha256: CdnUploadEntry
) : List<CdnUploadEntry> by listOf(ijx, metadata, sha256)
