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

private val LOG = logger<SharedIndexMainZipStorage>()

/**
 * Compares expected snapshot that is coming from source chunk against actual one that is stored in central shared index storage.
 * Throws an exception in case mismatch has been detected.
 */
internal fun ensureSnapshotsEqual(expectedSnapshot: Map<String, Long>, actualSnapshot: Map<String, Long>) {
  // Left is the expected snapshot and right is the actual one, so each entries* view below depends
  // on this argument order.
  val diff = Maps.difference(expectedSnapshot, actualSnapshot)
  val missedFiles = diff.entriesOnlyOnLeft()
  val differedFiles = diff.entriesDiffering()
  val superfluousFiles = diff.entriesOnlyOnRight()

  if (missedFiles.isEmpty() && differedFiles.isEmpty() && superfluousFiles.isEmpty()) return

  // The branches are exclusive: only the first non-empty category is reported, and superfluous
  // files only log instead of throwing.
  if (missedFiles.isNotEmpty()) {
    throw IOException("Shared index chunk files ${missedFiles.keys} were not copied to shared index central storage")
  }
  else if (superfluousFiles.isNotEmpty()) {
    LOG.error("Superfluous files has been observed after chunk was copied ${superfluousFiles.keys}")
  }
  else if (differedFiles.isNotEmpty()) {
    throw IOException("Shared index chunk files $differedFiles corrupted")
  }
}

internal fun takeSourceChunkSnapshot(chunkPath: Path): Map<String, Long> =
  UncompressedZipFileSystem.create(chunkPath).use {
    doTakeSnapshotRecursively(it.rootDirectory)
  }

internal fun takeStoredChunkSnapshot(chunkRoot: Path): Map<String, Long> =
  doTakeSnapshotRecursively(chunkRoot)

private fun doTakeSnapshotRecursively(root: Path): Map<String, Long> {
  val snapshot = mutableMapOf<String, Long>()
  Files.walkFileTree(root, object : SimpleFileVisitor<Path>() {
    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
      if (!Files.isDirectory(file)) {
        // Keys are paths relative to root with the leading slash removed, so both snapshots match
        // by key. For example, root "/s/c" and file "/s/c/a/b.dat" give "a/b.dat" mapped to its
        // size in bytes.
        snapshot[file.toAbsolutePath().toString().removePrefix(root.toString()).removePrefix("/")] = Files.size(file)
      }
      return FileVisitResult.CONTINUE
    }
  })
  return Collections.unmodifiableMap(snapshot)
}
