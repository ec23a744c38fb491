/*
 * Builds a hash for a file inside an archive without reading the file's bytes. It combines the
 * archive's id, the entry name and a per-entry number, then runs the result through
 * IndexedHashesSupport. The per-entry number is either the file system's timestamp for the entry
 * or the CRC stored for it, depending on a ZipHandlerBase property. Archive ids and CRC tables
 * come from the shared ArchiveDataCache service. Any failure along the way returns null rather
 * than throwing.
 */
package com.intellij.indexing.shared.platform.hash

import com.intellij.openapi.components.service
import com.intellij.openapi.vfs.IntegrityCheckCapableFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.impl.ZipHandlerBase
import com.intellij.openapi.vfs.newvfs.ArchiveFileSystem
import com.intellij.util.indexing.IndexedFile
import com.intellij.util.indexing.IndexedHashesSupport
import java.io.IOException
import java.nio.charset.StandardCharsets

internal class SharedIndexCrcArchiveHashProvider : SharedIndexContentHashProvider {
  override fun getInfo(): SharedIndexContentHash = SharedIndexCrcArchiveHash

  override fun computeHash(file: IndexedFile): ByteArray? {
    val archiveEntry = file.file
    val fs = archiveEntry.fileSystem

    // Both capabilities are needed: the archive capability to find the root, and the
    // integrity-check capability to supply the CRC table.
    if (fs !is ArchiveFileSystem || fs !is IntegrityCheckCapableFileSystem)
      return null

    val archiveFile = getArchiveFile(archiveEntry, fs) ?: return null

    val isCrcHashUsed = ZipHandlerBase.getUseCrcInsteadOfTimestampPropertyValue()
    val archiveData: ArchiveData? = try {
      service<ArchiveDataCache>().getOrComputeValue(archiveFile)
    }
    catch (e: IOException) {
      return null
    }

    archiveData ?: return null

    val crc = try {
      if (isCrcHashUsed) {
        fs.getTimeStamp(archiveEntry)
      }
      else {
        // The CRC map is keyed by the entry's path relative to the archive root, so entries with
        // the same name in different folders stay apart.
        archiveData.crcs.value[VfsUtil.getRelativePath(archiveEntry, archiveFile)] ?: return null
      }
    }
    catch (e: IOException) {
      return null
    }
    // A zero value is treated as unknown, so it yields no hash.
    if (crc == 0L)
      return null
    // For example, archive id "guava", entry "List.class" and value 12345 give
    // "guava:List.class:12345".
    val bytes = "${archiveData.name}:${archiveEntry.name}:$crc".toByteArray(StandardCharsets.UTF_8)
    return IndexedHashesSupport.calculateIndexedHash(file, bytes)
  }

  private fun getArchiveFile(archiveEntry: VirtualFile, fs: ArchiveFileSystem): VirtualFile? {
    val localFile = fs.getRootByEntry(archiveEntry) ?: return null
    check(localFile.fileSystem == fs)
    return localFile
  }
}
