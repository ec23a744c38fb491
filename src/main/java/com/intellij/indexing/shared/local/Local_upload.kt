/*
 * Applies a CdnUpdatePlan to a local index directory, doing removals before additions. Removal
 * accepts only disk entries and prunes parent directories left empty, up to the index root.
 * Addition writes data or copies the unwrapped source to the key's path, then sets the entry
 * timestamp as the file's modification time.
 */
package com.intellij.indexing.shared.local

import com.intellij.indexing.shared.cdn.CdnEntry
import com.intellij.indexing.shared.cdn.CdnUpdatePlan
import com.intellij.indexing.shared.cdn.formatSize
import com.intellij.indexing.shared.cdn.upload.CdnUploadAnotherEntry
import com.intellij.indexing.shared.cdn.upload.CdnUploadDataEntry
import com.intellij.indexing.shared.cdn.upload.CdnUploadEntry
import com.intellij.indexing.shared.cdn.upload.unwrap
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.FileTime

public fun Path.updateLocalIndexes(plan: CdnUpdatePlan) {
  // Removing first means a key listed in both sets ends up holding the new content, since parent
  // folders are recreated when files are added.
  wipeFiles(this, plan.removeEntries)
  addFiles(this, plan.newEntries)
}

private fun addFiles(
  indexesDir: Path,
  files: Collection<CdnUploadEntry>,
) {
  println("Adding ${files.size} items...")
  for (newEntry in files) {
    // Keys use '/', which is swapped for the file system separator, e.g. a/b.bin becomes a\b.bin
    // on Windows.
    val targetPath = indexesDir.resolve(newEntry.key.replace("/", indexesDir.fileSystem.separator))
    runCatching {
      // Failures here are swallowed, so a missing parent surfaces only as an error from the write
      // or copy below.
      Files.createDirectories(targetPath.parent)
    }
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
          else -> throw IllegalArgumentException("Unexpected upload item: $newEntry")
        }
        Files.setLastModifiedTime(targetPath, FileTime.from(newEntry.timestamp))
      }
    }
  }
}

private fun wipeFiles(indexesDir: Path, toRemove: Collection<CdnEntry>) {
  if (toRemove.isEmpty()) return
  println("Removing ${toRemove.size} items...")
  for (entry in toRemove) {
    if (entry !is LocalDiskEntry) {
      throw IllegalArgumentException("Unexpected entry to remove: $entry")
    }
    println("  Removing ${entry.key} with size ${formatSize(entry.contentLength)}")
    val absolutePath = entry.path
    Files.deleteIfExists(absolutePath)
    var parentDir = absolutePath.parent
    // Climbs upward and stops at the root, at a path outside it, or at anything that is not a
    // directory.
    while (
      parentDir != null &&
      parentDir.startsWith(indexesDir) &&
      parentDir != indexesDir &&
      Files.isDirectory(parentDir)
    ) {
      // If listing fails, the directory is treated as empty and deletion is attempted.
      val hasFiles = runCatching { Files.list(parentDir).use { it.findAny().isPresent } }.getOrDefault(false)
      if (hasFiles) {
        break
      }
      Files.delete(parentDir)
      parentDir = parentDir.parent
    }
  }
}
