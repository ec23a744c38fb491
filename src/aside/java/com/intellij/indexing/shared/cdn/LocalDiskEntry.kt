/*
 * Wraps a file under baseDir as a CdnEntry, reading its size and modification time from disk once,
 * at construction.
 */
package com.intellij.indexing.shared.cdn

import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant

class LocalDiskEntry(baseDir: Path, val path: Path) : CdnEntry {
  /**
   * Backslashes become slashes, so a relative path a\b.txt gives the key LOCAL:a/b.txt.
   */
  override val key: String = "LOCAL:" + baseDir.relativize(path).toString().replace("\\", "/")
  override val contentLength: Long = Files.size(path)
  override val timestamp: Instant = Files.getLastModifiedTime(path).toInstant()
  override fun toString(): String = "LocalCdnEntry($key)"
}
