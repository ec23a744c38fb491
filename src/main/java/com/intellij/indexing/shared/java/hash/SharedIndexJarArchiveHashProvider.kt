/*
 * Keys a file inside a jar by the jar's own hash and the entry's path in it, so the entry's bytes
 * need not be read. SharedIndexJarArchiveHash describes the scheme with rank 200, below the
 * content hash's 1000, so it is tried first; the provider computes the key.
 */
package com.intellij.indexing.shared.java.hash

import com.intellij.indexing.shared.platform.hash.SharedIndexContentHash
import com.intellij.indexing.shared.platform.hash.SharedIndexContentHashProvider
import com.intellij.openapi.components.service
import com.intellij.openapi.vfs.JarFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.util.indexing.IndexedFile
import com.intellij.util.indexing.IndexedHashesSupport

/**
 * Hash of a file inside a jar: the SHA-1 of the whole jar and the file's path in it, so it needs no
 * reading of the entry itself.
 */
object SharedIndexJarArchiveHash : SharedIndexContentHash {
  override val providerId: String
    get() = "jar-archive"
  override val version: String
    get() = "1"
  override val performanceRank: Double
    get() = 200.0
  override val contentBased: Boolean
    get() = false
  override val hashLength: Int
    get() = IndexedHashesSupport.HASH_SIZE_IN_BYTES
}

class SharedIndexJarArchiveHashProvider : SharedIndexContentHashProvider {
  override fun getInfo(): SharedIndexContentHash = SharedIndexJarArchiveHash

  override fun computeHash(file: IndexedFile): ByteArray? {
    val entry = file.file
    // Each lookup returns null when it fails, and a null means this provider gives no hash for the
    // file; files outside a jar stop here.
    val fs = entry.fileSystem as? JarFileSystem ?: return null
    val root = fs.getRootByEntry(entry) ?: return null
    val archive = fs.getLocalByEntry(entry) ?: return null
    val archiveHash = service<SharedIndexArchiveFileHashStore>().getOrComputeValue(archive) ?: return null
    val path = VfsUtil.getRelativePath(entry, root) ?: return null
    // With jar hash "h" and path "a/B.class", the input is the bytes of "h:a/B.class", hashed
    // together with the file.
    return IndexedHashesSupport.calculateIndexedHash(file, "$archiveHash:$path".toByteArray())
  }
}
