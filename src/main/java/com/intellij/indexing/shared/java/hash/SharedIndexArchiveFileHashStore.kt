/*
 * Caches a SHA-1 of each virtual file's content. Only valid, non-directory files that have an id
 * are hashed. The read goes through a DiskQueryRelay, and any IOException yields a null hash
 * instead of an error.
 */
package com.intellij.indexing.shared.java.hash

import com.google.common.hash.HashCode
import com.google.common.hash.Hashing
import com.intellij.indexing.shared.util.VirtualFileCache
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.vfs.DiskQueryRelay
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileWithId

import java.io.IOException
import java.nio.file.Path
import kotlin.io.path.inputStream

@Service
internal class SharedIndexArchiveFileHashStore : VirtualFileCache<HashCode?>(false) {

  override fun dispose() {
  }

  override fun computeValue(file: VirtualFile): HashCode? {
    return if (file.isValid && !file.isDirectory && file is VirtualFileWithId) hashCalculator.accessDiskWithCheckCanceled(file.toNioPath())
    else null
  }

  companion object {
    @JvmStatic
    private val log = logger<SharedIndexArchiveFileHashStore>()

    private fun calculateHash(path: Path) : HashCode? {
      val hasher = Hashing.sha1().newHasher()
      // 1 shl 18 gives a 262,144-byte buffer. Cancellation is checked after every read, so hashing
      // a large archive can be interrupted.
      val buff = ByteArray(1 shl 18)
      try {
        path.inputStream().use {
          while (true) {
            val sz = it.read(buff)
            ProgressManager.checkCanceled()
            if (sz <= 0) break
            hasher.putBytes(buff, 0, sz)
          }
        }
      } catch (e: IOException) {
        // Logged at info level only; the caller sees null, the same result as for a directory or
        // an invalid file.
        log.info(e)
        return null
      }
      return hasher.hash()
    }

    @JvmStatic
    private val hashCalculator = DiskQueryRelay { path: Path -> calculateHash(path) }
  }
}
