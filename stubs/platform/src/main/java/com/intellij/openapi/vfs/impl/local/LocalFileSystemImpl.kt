// Stand-in for the IDE platform's local file system: one VirtualFile per absolute normalized path,
// numbered in the order they are first found (the ids ManagingFS.findFileById resolves). Files are
// read from disk on every call; there is no snapshot and no refresh.
package com.intellij.openapi.vfs.impl.local

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.openapi.vfs.VirtualFileWithId
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.io.path.name

object LocalFileSystemImpl : LocalFileSystem() {
  private val byPath = ConcurrentHashMap<Path, NioVirtualFile>()
  private val byId = CopyOnWriteArrayList<NioVirtualFile>()

  override fun getProtocol() = PROTOCOL

  override fun findFileByPath(path: String): VirtualFile? = findFileByNioFile(Path.of(path))

  override fun findFileByNioFile(file: Path): VirtualFile? {
    val path = file.toAbsolutePath().normalize()
    return if (Files.exists(path)) fileFor(path) else null
  }

  fun findFileById(id: Int): VirtualFile? = byId.getOrNull(id - 1)

  private fun fileFor(path: Path): NioVirtualFile = byPath[path] ?: synchronized(this) {
    byPath.getOrPut(path) { NioVirtualFile(path, byId.size + 1).also { byId.add(it) } }
  }

  class NioVirtualFile internal constructor(private val nioPath: Path, private val id: Int) : VirtualFile(), VirtualFileWithId {
    override fun getId() = id

    override fun getName(): String = nioPath.fileName?.name ?: nioPath.toString()

    override fun getPath(): String = nioPath.toString().replace('\\', '/')

    override fun getFileSystem(): VirtualFileSystem = LocalFileSystemImpl

    override fun isDirectory() = Files.isDirectory(nioPath)

    /**
     * Checks the disk on each call, so a deleted file turns invalid at once, where the platform's
     * file stays valid until a refresh sees the deletion.
     */
    override fun isValid() = Files.exists(nioPath)

    override fun isInLocalFileSystem() = true

    override fun getParent(): VirtualFile? = nioPath.parent?.let { fileFor(it) }

    override fun getChildren(): Array<VirtualFile> =
      if (!isDirectory) EMPTY_ARRAY else Files.list(nioPath).use { s -> s.sorted().map { fileFor(it) as VirtualFile }.toList().toTypedArray() }

    override fun getLength(): Long = if (Files.isRegularFile(nioPath)) Files.size(nioPath) else 0

    override fun getTimeStamp(): Long = if (isValid) Files.getLastModifiedTime(nioPath).toMillis() else 0

    override fun contentsToByteArray(): ByteArray = Files.readAllBytes(nioPath)

    override fun toNioPath(): Path = nioPath
  }
}
