/*
 * Wraps one file under a base directory as an entry that can be both downloaded and uploaded. Its
 * size and modification time are read once, when the object is built, and file reads run on the IO
 * dispatcher.
 */
package com.intellij.indexing.shared.local

import com.intellij.indexing.shared.cdn.snapshot.DownloadableEntry
import com.intellij.indexing.shared.cdn.upload.UploadableEntry
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

public class LocalDiskEntry(
  baseDir: Path,
  public val path: Path,
) : DownloadableEntry, UploadableEntry {
  /**
   * Keys always use forward slashes, e.g. base /idx and file /idx/a/b.bin give key a/b.bin.
   */
  override val key: String = baseDir.relativize(path).toString().replace("\\", "/")
  override val contentLength: Long = Files.size(path)
  override val timestamp: Instant = Files.getLastModifiedTime(path).toInstant()

  override suspend fun openStream(): InputStream =
    withContext(Dispatchers.IO) {
      Files.newInputStream(path)
    }

  override suspend fun loadContent(): ByteArray {
    return withContext(Dispatchers.IO) {
      Files.readAllBytes(path)
    }
  }

  override fun toString(): String {
    return "LocalCdnEntry(key=$path)"
  }
}
