/*
 * Caches an ArchiveData for each archive root, using the id from getArchiveId.
 */
package com.intellij.indexing.shared.platform.hash

import com.intellij.indexing.shared.util.VirtualFileCache
import com.intellij.openapi.components.Service
import com.intellij.openapi.vfs.IntegrityCheckCapableFileSystem
import com.intellij.openapi.vfs.VirtualFile

@Service
internal class ArchiveDataCache : VirtualFileCache<ArchiveData?>(true) {
  override fun computeValue(file: VirtualFile): ArchiveData? {
    // An archive whose name leaves no id after the suffixes are stripped gets no entry data at
    // all.
    val id = getArchiveId(file.name) ?: return null
    // The CRC table is read only on first use.
    return ArchiveData(id, lazy { (file.fileSystem as IntegrityCheckCapableFileSystem).getArchiveCrcHashes(file) })
  }
}
