// Stand-in for the IDE platform's LocalFileSystem: VirtualFiles over java.nio paths (protocol "file").
package com.intellij.openapi.vfs

import com.intellij.openapi.vfs.impl.local.LocalFileSystemImpl
import java.nio.file.Path

abstract class LocalFileSystem : VirtualFileSystem() {
  abstract fun findFileByNioFile(file: Path): VirtualFile?

  companion object {
    const val PROTOCOL = "file"

    @JvmStatic
    fun getInstance(): LocalFileSystem = LocalFileSystemImpl
  }
}
