// Stand-in for the IDE platform's LocalFileSystem: VirtualFiles over java.nio paths (protocol "file").
package com.intellij.openapi.vfs

import com.intellij.openapi.vfs.impl.local.LocalFileSystemImpl
import java.io.File
import java.nio.file.Path

abstract class LocalFileSystem : VirtualFileSystem() {
  abstract fun findFileByNioFile(file: Path): VirtualFile?

  fun refreshAndFindFileByNioFile(file: Path): VirtualFile? = findFileByNioFile(file)

  fun findFileByIoFile(file: File): VirtualFile? = findFileByNioFile(file.toPath())

  fun refreshAndFindFileByIoFile(file: File): VirtualFile? = findFileByNioFile(file.toPath())

  companion object {
    const val PROTOCOL = "file"

    @JvmStatic
    fun getInstance(): LocalFileSystem = LocalFileSystemImpl
  }
}
