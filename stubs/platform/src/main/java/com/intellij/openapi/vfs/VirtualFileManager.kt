// Stand-in for the IDE platform's VirtualFileManager: finds files by nio path or by URL
// ("<protocol>://<path>") in the file systems it knows (local and jar).
package com.intellij.openapi.vfs

import com.intellij.openapi.Disposable
import java.nio.file.Path

open class VirtualFileManager {
  private val fileSystems: Map<String, VirtualFileSystem> =
    mapOf(LocalFileSystem.PROTOCOL to LocalFileSystem.getInstance(), JarFileSystem.PROTOCOL to JarFileSystem.getInstance())

  open fun getFileSystem(protocol: String?): VirtualFileSystem? = fileSystems[protocol]

  open fun findFileByNioPath(path: Path): VirtualFile? = LocalFileSystem.getInstance().findFileByNioFile(path)

  open fun findFileByUrl(url: String): VirtualFile? {
    val separator = url.indexOf("://")
    if (separator < 0) return null
    return getFileSystem(url.substring(0, separator))?.findFileByPath(url.substring(separator + 3))
  }

  open fun refreshAndFindFileByUrl(url: String): VirtualFile? = findFileByUrl(url)

  /** Accepted; the stand-in VFS reports no change events. */
  open fun addAsyncFileListener(listener: AsyncFileListener, parentDisposable: Disposable) {}

  companion object {
    private val instance = VirtualFileManager()

    @JvmStatic
    fun getInstance(): VirtualFileManager = instance
  }
}
