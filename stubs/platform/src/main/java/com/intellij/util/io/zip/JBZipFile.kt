// Stand-in for the IDE platform's JBZipFile: a zip file (created when missing) that entries are added to,
// over the JDK's zip file system; entries are stored uncompressed and written when the file is closed.
package com.intellij.util.io.zip

import java.io.Closeable
import java.io.InputStream
import java.nio.file.FileSystem
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.FileTime
import java.util.zip.ZipOutputStream

class JBZipFile(file: Path, readOnly: Boolean) : Closeable {
  private val fileSystem: FileSystem

  init {
    if (!Files.exists(file)) ZipOutputStream(Files.newOutputStream(file)).close()
    fileSystem = FileSystems.newFileSystem(file, mapOf("noCompression" to !readOnly))
  }

  fun getOrCreateEntry(name: String): JBZipEntry = JBZipEntry(fileSystem.getPath(name))

  override fun close() {
    fileSystem.close()
  }
}

class JBZipEntry internal constructor(private val path: Path) {
  /** Only ZipEntry.STORED: the stand-in stores every entry uncompressed. */
  var method: Int = 0

  var time: Long = -1

  fun setDataFromStream(stream: InputStream) {
    path.parent?.let { Files.createDirectories(it) }
    Files.copy(stream, path, StandardCopyOption.REPLACE_EXISTING)
    if (time >= 0) Files.setLastModifiedTime(path, FileTime.fromMillis(time))
  }
}
