/*
 * Walks a chunk's source file system and writes each regular file into the storage zip opened by
 * the caller, naming every entry after the chunk id and the file's path below its root and giving
 * all entries the same timestamp.
 */
package com.intellij.indexing.shared.platform.impl

import com.intellij.util.io.zip.JBZipFile
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.util.zip.ZipEntry

/**
 * Copies every file of the source chunk into the storage zip, uncompressed, under the chunk's directory.
 */
internal class AppendChunkFileVisitor(private val zipFile: JBZipFile,
                                      private val timestamp: Long,
                                      private val storage: SharedIndexMainZipStorage,
                                      private val chunkSourcePath: Path,
                                      private val chunkId: String) :
  SimpleFileVisitor<Path>() {

  override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
    if (!Files.isDirectory(file)) {
      // Relativizing against the root drops the leading separator, so file /index/data under chunk
      // c1 becomes entry c1/index/data; STORED keeps the bytes uncompressed.
      zipFile.getOrCreateEntry("$chunkId/${file.root.relativize(file)}").run {
        method = ZipEntry.STORED
        time = timestamp
        Files.newInputStream(file)
          .use { fileStream -> setDataFromStream(fileStream) }
      }
    }
    return FileVisitResult.CONTINUE
  }
}
