package com.intellij.indexing.shared.cdn

/**
 * Maps a storage key to the address clients download it from.
 */
interface CdnUrls {
  /**
   * Returns a full download URL
   *
   */
  fun downloadUrl(key: String): String
}
