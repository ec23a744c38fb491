// Stand-in for the IDE platform's FileBasedIndex: the host's index service (see FileBasedIndexImpl).
package com.intellij.util.indexing

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileWithId

abstract class FileBasedIndex {
  companion object {
    @JvmStatic
    fun getInstance(): FileBasedIndex = FileBasedIndexImpl.instance

    @JvmStatic
    fun getFileId(file: VirtualFile): Int = (file as VirtualFileWithId).id
  }
}
