package com.intellij.indexing.shared.platform.hash

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.util.indexing.IndexedFile
import com.intellij.util.indexing.IndexedHashesSupport

/**
 * A kind of file hash that shared indexes are keyed by: the exporter and the IDE compute it for each
 * file, and equal hashes share index data.
 */
interface SharedIndexContentHash {
  val providerId: String
  val version: String

  /** Providers are tried in ascending rank: cheaper hashes first. */
  val performanceRank: Double

  /** Whether the hash is computed from the file bytes. */
  val contentBased: Boolean
  val hashLength: Int
}

val sharedIndexContentHashProviderEP: ExtensionPointName<SharedIndexContentHashProvider> =
  ExtensionPointName("com.intellij.indexing.shared.sharedIndexContentHashProvider")

val sharedIndexContentHashExporterEP: ExtensionPointName<SharedIndexContentHashExporter> =
  ExtensionPointName("com.intellij.indexing.shared.sharedIndexContentHashExporter")

/**
 * The hash of a file's bytes (with its file type), which every file has.
 */
object DefaultSharedIndexContentHash : SharedIndexContentHash {
  override val providerId: String
    get() = "content"
  override val version: String
    get() = "1"
  override val performanceRank: Double
    get() = 1000.0
  override val contentBased: Boolean
    get() = true
  override val hashLength: Int
    get() = IndexedHashesSupport.HASH_SIZE_IN_BYTES
}

class DefaultSharedIndexContentHashProvider : SharedIndexContentHashProvider {
  override fun getInfo(): SharedIndexContentHash = DefaultSharedIndexContentHash

  override fun computeHash(file: IndexedFile): ByteArray? =
    if (file.file.isDirectory) null else IndexedHashesSupport.calculateIndexedHash(file, file.file.contentsToByteArray())
}
