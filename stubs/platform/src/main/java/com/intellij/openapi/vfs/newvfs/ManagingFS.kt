// Stand-in for the IDE platform's ManagingFS: resolves a file id of this run's VFS.
package com.intellij.openapi.vfs.newvfs

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.impl.local.LocalFileSystemImpl

open class ManagingFS {
  open fun findFileById(id: Int): VirtualFile? = LocalFileSystemImpl.findFileById(id)

  companion object {
    private val instance = ManagingFS()

    @JvmStatic
    fun getInstance(): ManagingFS = instance
  }
}
