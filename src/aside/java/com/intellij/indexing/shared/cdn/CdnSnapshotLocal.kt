/*
 * Mirrors a set of index files on local disk: it scans a directory into entries keyed by relative
 * path, reads their bytes in parallel, writes or copies upload entries into place, and deletes
 * entries while pruning emptied parent directories. Keys always use '/' and are turned into the
 * file system's separator when a target path is resolved. A LocalDiskEntry reads its size and
 * modification time when it is built, so it does not reflect later writes.
 */
package com.intellij.indexing.shared.cdn

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.FileTime
import java.time.Instant
import kotlin.streams.toList

object CdnSnapshotLocal {
  fun localCdnLocalEntries(indexesDir: Path): List<LocalDiskEntry> {
    // A missing path, or one that is not a directory, yields an empty list instead of an
    // exception.
    if (!Files.isDirectory(indexesDir)) return emptyList()
    return Files.walk(indexesDir).use { files ->
      files.filter { Files.isRegularFile(it) }
        .map { LocalDiskEntry(indexesDir, it) }
        .toList()
    }
  }

  fun <E : Any?, R : Any?> loadLocalDiskContent(
    entries: Iterable<E>,
    entry: (E) -> CdnEntry,
    processor: (E, ByteArray) -> R
  ): Collection<R> {
    // The processor may run on several threads at once; the collected results keep the order of
    // the entries.
    return entries.toList().parallelStream()
      .map { e ->
        val item = entry(e) as CdnSnapshotLocal.LocalDiskEntry
        val data = Files.readAllBytes(item.path)
        processor(e, data)
      }.toList()
  }

  fun addFiles(indexesDir: Path, files: Collection<CdnUploadEntry>) {
    println("Adding ${files.size} items...")
    for (newEntry in files) {
      val key = newEntry.key
      // For example, key "a/b.idx" under /idx resolves to /idx/a/b.idx.
      val targetPath = indexesDir.resolve(key.replace("/", indexesDir.fileSystem.separator))
      // A failure here is ignored; the write below then fails if the parent is still absent.
      runCatching { Files.createDirectories(targetPath.parent) }
      println("Updating ${newEntry.key} from $newEntry...")
      when (val entry = newEntry) {
        is CdnUploadDataEntry -> {
          Files.write(targetPath, entry.content)
          Files.setLastModifiedTime(targetPath, FileTime.from(newEntry.timestamp))
        }

        is CdnUploadAnotherEntry -> {
          val source = newEntry.unwrap()
          when (source) {
            is CdnUploadDataEntry -> {
              Files.write(targetPath, source.content)
            }

            is LocalDiskEntry -> {
              Files.copy(source.path, targetPath, StandardCopyOption.REPLACE_EXISTING)
            }

            else -> {
              throw IllegalArgumentException("Unexpected upload item: $newEntry")
            }
          }
          // This copies the upload's timestamp so that a later scan reports it as the entry's
          // timestamp.
          Files.setLastModifiedTime(targetPath, FileTime.from(newEntry.timestamp))
        }
      }
    }
  }

  fun wipeFiles(indexesDir: Path, toRemove: Collection<CdnEntry>) {
    if (toRemove.isEmpty()) return
    println("Removing ${toRemove.size} items...")
    for (entry in toRemove) {
      // Only LocalDiskEntry instances can be removed; anything else throws
      // IllegalArgumentException.
      require(entry is LocalDiskEntry) { "Unexpected entry to remove: $entry" }
      println("  Removing ${entry.key} with size ${formatSize(entry.contentLength)}")
      val file = entry.path
      Files.deleteIfExists(file)
      var dir: Path? = file.parent
      // remove parent directories that became empty, up to (but not including) indexesDir
      while (dir != null && dir.startsWith(indexesDir) && dir != indexesDir && Files.isDirectory(dir)) {
        // If listing fails, the directory counts as empty and deletion is attempted.
        val hasFiles = runCatching { Files.list(dir).use { it.findAny().isPresent } }.getOrDefault(false)
        if (hasFiles) break
        Files.delete(dir)
        dir = dir.parent
      }
    }
  }


  class LocalDiskEntry(baseDir: Path, val path: Path) : CdnEntry {
    /**
     * For example, sub\x.idx relative to baseDir becomes the key "sub/x.idx".
     */
    override val key: String = baseDir.relativize(path).toString().replace("\\", "/")
    override val contentLength: Long = Files.size(path)
    override val timestamp: Instant = Files.getLastModifiedTime(path).toInstant()

    override fun toString(): String = "LocalCdnEntry($key)"
  }
}
