// Stand-in for the IDE platform's ArchiveFileSystem: files inside archives ("<archive path>!/<entry>").
package com.intellij.openapi.vfs.newvfs

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem

abstract class ArchiveFileSystem : VirtualFileSystem() {
  /** The archive's root in this file system. */
  abstract fun getRootByEntry(entry: VirtualFile): VirtualFile?

  /** The archive file itself, in the local file system. */
  abstract fun getLocalByEntry(entry: VirtualFile): VirtualFile?

  abstract fun getTimeStamp(file: VirtualFile): Long
}
