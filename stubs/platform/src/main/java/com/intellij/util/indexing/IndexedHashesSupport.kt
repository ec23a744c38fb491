// Stand-in for the IDE platform's IndexedHashesSupport: the hash that identifies indexed content, the
// SHA-1 of the file type's name and the given bytes.
package com.intellij.util.indexing

import java.security.MessageDigest

object IndexedHashesSupport {
  const val HASH_SIZE_IN_BYTES: Int = 20

  @JvmStatic
  fun calculateIndexedHash(file: IndexedFile, bytes: ByteArray): ByteArray {
    val digest = MessageDigest.getInstance("SHA-1")
    digest.update(file.fileType.name.toByteArray())
    digest.update(0)
    return digest.digest(bytes)
  }
}
