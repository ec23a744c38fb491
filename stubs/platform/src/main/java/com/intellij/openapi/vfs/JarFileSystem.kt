// Stand-in for the IDE platform's JarFileSystem: files inside jar/zip archives, URL
// "jar://<archive path>!/<entry path>" (see JarFileSystemImpl).
package com.intellij.openapi.vfs

import com.intellij.openapi.vfs.impl.jar.JarFileSystemImpl
import com.intellij.openapi.vfs.newvfs.ArchiveFileSystem

abstract class JarFileSystem : ArchiveFileSystem(), IntegrityCheckCapableFileSystem {
  /** The root of the archive [file] of the local file system. */
  abstract fun getJarRootForLocalFile(file: VirtualFile): VirtualFile?

  companion object {
    const val PROTOCOL = "jar"
    const val JAR_SEPARATOR = "!/"

    @JvmStatic
    fun getInstance(): JarFileSystem = JarFileSystemImpl
  }
}
