package com.intellij.indexing.shared.platform.hash

import com.intellij.util.indexing.IndexedHashesSupport

/**
 * Hash of files located in archives.
 * It does not require reading file contents.
 * It is based on checksums stored in archives and thus can only work on files located in archives.
 */
internal object SharedIndexCrcArchiveHash : SharedIndexContentHash {
  override val providerId: String
    get() = "archive-crc"
  override val version: String
    get() = "3"
  /**
   * Providers are sorted by ascending rank, so this one comes after any provider with a lower
   * rank.
   */
  override val performanceRank: Double
    get() = 300.0
  /**
   * Derived from archive checksums, not from the file bytes.
   */
  override val contentBased: Boolean
    get() = false
  override val hashLength: Int
    get() = IndexedHashesSupport.HASH_SIZE_IN_BYTES
}
