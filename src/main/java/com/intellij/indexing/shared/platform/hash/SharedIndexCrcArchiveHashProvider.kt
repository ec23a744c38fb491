/*
 * Computes a hash for a file that lives inside an archive from the archive's name, the entry's
 * file name and a CRC value, instead of from the file's bytes. It finds the archive root through
 * the file system, gets archive data from an application-level cache service, and takes the CRC
 * either from the file system's timestamp or from the cached CRC map. A missing root, data or CRC,
 * an IOException, or a zero CRC gives null, which means no hash.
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

class SharedIndexCrcArchiveHashProvider : SharedIndexContentHashProvider {
  override fun getInfo(): SharedIndexContentHash {
    return SharedIndexCrcArchiveHash
  }

  override fun computeHash(content: IndexedFile): ByteArray? {
    val file = content.file
    val fs = file.fileSystem
    // The file system must be both an archive file system and integrity-check capable; anything
    // else gets null.
    if (fs !is ArchiveFileSystem || fs !is IntegrityCheckCapableFileSystem) return null

    val archiveFile = getArchiveFile(file, fs) ?: return null
    val archiveData: ArchiveData
    val crc: Long

    try {
      archiveData = service<ArchiveDataCache>().getOrComputeValue(archiveFile) ?: return null

      // When this property is on, the timestamp value the file system reports is used directly as
      // the CRC.
      if (ZipHandlerBase.getUseCrcInsteadOfTimestampPropertyValue()) {
        crc = fs.getTimeStamp(file)
      }
      else {
        // The key is the entry's path relative to the archive root, such as "pkg/B.class"; an
        // entry missing from the map gives null.
        crc = archiveData.crcs.value[VfsUtil.getRelativePath(file, archiveFile)] ?: return null
      }
    }
    catch (_: IOException) {
      return null
    }

    // A zero CRC counts as unknown, so no hash is produced.
    if (crc == 0L) return null

    // Only the entry's own name goes into the hashed string, for example "name:B.class:12345", not
    // its full path inside the archive.
    val pathInsideArchive = file.name
    val data = "${archiveData.name}:${pathInsideArchive}:${crc}".toByteArray(Charsets.UTF_8)

    return IndexedHashesSupport.calculateIndexedHash(content, data)
  }

  private fun getArchiveFile(archiveEntry: VirtualFile, fs: ArchiveFileSystem): VirtualFile? {
    val file = fs.getRootByEntry(archiveEntry) ?: return null
    check(file.fileSystem == fs)
    return file
  }
}
