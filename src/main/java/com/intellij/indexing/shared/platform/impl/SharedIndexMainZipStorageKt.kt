/*
 * Builds size snapshots of a chunk, mapping each file path relative to the chunk root to its byte
 * size, and compares a source snapshot with a stored one to verify a copy. The source side opens
 * the chunk zip as a file system only for the walk; the stored side walks a directory inside the
 * storage file system.
 */
@file:JvmName("SharedIndexMainZipStorageKt")

package com.intellij.indexing.shared.platform.impl

import com.google.common.collect.Maps
import com.intellij.indexing.shared.util.zipFs.UncompressedZipFileSystem
import com.intellij.openapi.diagnostic.logger
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.util.Collections

internal val LOG = logger<SharedIndexMainZipStorage>()

/**
 * Compares two chunk snapshots by file sizes only. Missing and differing files are errors,
 * superfluous files are only logged.
 */
@Throws(IOException::class)
internal fun ensureSnapshotsEqual(expectedSnapshot: Map<String, Long>,
                                  actualSnapshot: Map<String, Long>) {
  // Keys are matched exactly and sizes compared by equality, so the same path with two sizes lands
  // in entriesDiffering.
  val diff = Maps.difference(expectedSnapshot, actualSnapshot)

  val missedFiles = diff.entriesOnlyOnLeft()
  val differedFiles = diff.entriesDiffering()
  val superfluousFiles = diff.entriesOnlyOnRight()

  if (
    missedFiles.isNotEmpty() || differedFiles.isNotEmpty() || superfluousFiles.isNotEmpty()
  ) {
    // Checks run in this order: for expected {a:10} and actual {a:12, b:3}, b is superfluous, so
    // only an error is logged and the size difference on a is not checked.
    if (missedFiles.isNotEmpty()) {
      throw IOException("Shared index chunk files ${missedFiles.keys} were not copied to shared index central storage")
    } else if (superfluousFiles.isNotEmpty()) {
      LOG.error("Superfluous files has been observed after chunk was copied ${superfluousFiles.keys}")
    } else if (differedFiles.isNotEmpty()) {
      throw IOException("Shared index chunk files $differedFiles corrupted")
    }
  }
}

internal fun takeSourceChunkSnapshot(chunkPath: Path): Map<String, Long> {
  UncompressedZipFileSystem.create(chunkPath).use {
    return doTakeSnapshotRecursively(it.rootDirectory)
  }
}

internal fun takeStoredChunkSnapshot(chunkRoot: Path): Map<String, Long> {
  return doTakeSnapshotRecursively(chunkRoot)
}

private fun doTakeSnapshotRecursively(root: Path): Map<String, Long> {
  val result = mutableMapOf<String, Long>()
  Files.walkFileTree(root, object : SimpleFileVisitor<Path>() {
    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
      if (!Files.isDirectory(file)) {
        // Keys are made relative by removing the root's string prefix: for root /c1 and file
        // /c1/sub/f the key is sub/f, so source and stored snapshots share keys.
        val relativePath = file.toAbsolutePath().toString().removePrefix(root.toString()).removePrefix("/")
        result[relativePath] = Files.size(file)
      }
      return FileVisitResult.CONTINUE
    }
  })

  return Collections.unmodifiableMap(result)
}
