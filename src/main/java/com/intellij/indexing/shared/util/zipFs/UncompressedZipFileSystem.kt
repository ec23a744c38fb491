package com.intellij.indexing.shared.util.zipFs

import java.io.Closeable
import java.nio.file.FileSystem
import java.nio.file.FileSystems
import java.nio.file.Path

/**
 * A zip file (a shared index chunk `.ijx`, or the storage of chunks) read as a tree of paths. Entries added to the file
 * after it was opened are seen after [sync].
 */
class UncompressedZipFileSystem private constructor(private val zipFile: Path) : Closeable {
  @Volatile
  private var fileSystem: FileSystem = FileSystems.newFileSystem(zipFile)

  val rootDirectory: Path
    get() = fileSystem.getPath("/")

  val isOpen: Boolean
    get() = fileSystem.isOpen

  /** The path of the entry (or directory) [name] from the root. */
  fun getPath(name: String): Path = rootDirectory.resolve(name)

  /** Reads the zip file again; paths handed out before belong to the old view and are closed. */
  @Synchronized
  fun sync() {
    fileSystem.close()
    fileSystem = FileSystems.newFileSystem(zipFile)
  }

  override fun close() {
    fileSystem.close()
  }

  companion object {
    @JvmStatic
    fun create(zipFile: Path): UncompressedZipFileSystem = UncompressedZipFileSystem(zipFile)
  }
}
