/*
 * Recursively lists every regular file under a directory as disk entries keyed relative to
 * baseDir, and logs the count and total size. A path that is not a directory yields an empty list.
 */
package com.intellij.indexing.shared.local

import com.intellij.indexing.shared.cdn.CdnEntry
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.absolutePathString
import kotlin.streams.toList

public fun Path.listLocalIndexes(baseDir: Path = this): List<CdnEntry> {
  log.info("Listing local indexes in ${this.absolutePathString()}...")
  val allFiles =
    if (!Files.isDirectory(this)) {
      emptyList()
    } else {
      Files.walk(this).use { walk ->
        walk
          .filter { path -> Files.isRegularFile(path) }
          .map { path -> LocalDiskEntry(baseDir, path) }
          .toList()
      }
    }
  // Integer division truncates, so 3,000,000 bytes is reported as 2 MBs.
  val allSizeMb = allFiles.sumOf { it.contentLength } / 1024 / 1024
  log.info("Collected ${allFiles.size} files from ${this.absolutePathString()} (total $allSizeMb MBs)")
  allFiles.forEach { log.debug(it.toString()) }
  return allFiles
}
