/*
 * Keeps shared index chunks as top-level directories of one uncompressed zip file and serves reads
 * through an UncompressedZipFileSystem opened at construction. Appends write through a separate
 * JBZipFile handle while holding both the object monitor and fileSystemModificationLock. After an
 * append the read system is synced, the stored chunk is checked against a size snapshot of the
 * source, and stats are recomputed. Stats and per-chunk compatibility answers are cached.
 */
package com.intellij.indexing.shared.platform.impl

import com.intellij.indexing.shared.metadata.SharedIndexMetadata
import com.intellij.indexing.shared.platform.api.MutableSharedIndexStorage
import com.intellij.indexing.shared.platform.api.SharedIndexInfrastructureVersion
import com.intellij.indexing.shared.platform.api.SharedIndexStats
import com.intellij.indexing.shared.util.getFileOrDirectorySize
import com.intellij.indexing.shared.util.zipFs.UncompressedZipFileSystem
import com.intellij.indexing.shared.util.zipFs.Zip64Util
import com.intellij.openapi.diagnostic.Attachment
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.util.io.zip.JBZipFile
import java.io.IOException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.streams.toList
import org.jetbrains.annotations.VisibleForTesting

class SharedIndexMainZipStorage
@VisibleForTesting constructor(oldStoragePath: Path,
                               private val storagePath: Path,
                               override val storageId: String) : MutableSharedIndexStorage {

  // View of the storage zip used by getChunkRoot, listChunks and updateStats; appends go through
  // another handle, so it is synced before the new chunk is looked up here.
  private val readSystem: UncompressedZipFileSystem

  // Held by close and appendChunk, so appendChunk's isOpen check and its writes see a consistent
  // open or closed state.
  private val fileSystemModificationLock = ReentrantLock()

  // Filled by updateStats, which runs in init and after each append, so reads normally return the
  // last such result.
  private val myStats = AtomicReference<SharedIndexStats?>(null)

  // Entries are never removed, so each answer, including a false caused by an exception, holds for
  // the life of this instance.
  private val myCompatibleChunksCache = mutableMapOf<String, Boolean>()

  @Synchronized
  private fun updateStats(): SharedIndexStats {
    // Any failure gives zero size and zero chunks instead of propagating, so callers still receive
    // stats.
    val stats = try {
      val totalSize = getFileOrDirectorySize(storagePath)
      // Only top-level directories count as chunks; plain files at the zip root are ignored.
      val chunks = Files.list(readSystem.rootDirectory).use { children ->
        children.filter { Files.isDirectory(it) }.count().toInt()
      }
      SharedIndexStats(totalSize, chunks)
    } catch (t: Throwable) {
      LOG.info("Failed to compute shared indexes stats. ${t.message}", t)
      SharedIndexStats(0, 0)
    }
    myStats.set(stats)
    return stats
  }

  override fun getSharedIndexStats(): SharedIndexStats {
    return myStats.get() ?: updateStats()
  }

  init {
    // An old storage is renamed to storagePath's file name; if a storage already exists at the new
    // path the constructor throws rather than overwrite it.
    if (Files.exists(oldStoragePath)) {
      if (Files.exists(storagePath)) throw IOException()
      FileUtil.rename(oldStoragePath.toFile(), storagePath.fileName.toString())
    }
    // An empty Zip64 archive is written and closed so the read file system has a valid zip to
    // open.
    if (!Files.exists(storagePath)) {
      val hugeZipFile = Zip64Util.openZip64File(storagePath, false)
      hugeZipFile.close()
    }

    readSystem = UncompressedZipFileSystem.create(storagePath)

    val stats = updateStats()

    if (listChunks().isEmpty()) {
      LOG.info("Shared Indexes Storage is opened and empty")
    } else {
      LOG.info("Shared Indexes Storage is opened: ${stats.toLogMessage()}, chunks: ${listChunks().sorted()}")
    }
  }

  @Synchronized
  override fun close() {
    fileSystemModificationLock.withLock {
      readSystem.close()
    }
  }

  @Synchronized
  override fun isCompatibleChunk(chunkId: String): Boolean = myCompatibleChunksCache.computeIfAbsent(chunkId) {
    return@computeIfAbsent try {
      val chunkRoot = getChunkRoot(chunkId) ?: return@computeIfAbsent false
      val metadata = SharedIndexMetadata.readSharedIndexMetadata(chunkRoot) ?: return@computeIfAbsent false
      SharedIndexInfrastructureVersion.getIdeVersion().isSuitableMetadata(metadata)
    } catch (t : Throwable) {
      LOG.info("Failed to check compatibility of $chunkId in $storagePath")
      false
    }
  }

  private fun listChunks(): Collection<String> {
    // The sorted set orders chunk names and drops duplicates.
    return Files.list(readSystem.rootDirectory).use { list ->
      list.filter { Files.isDirectory(it) }.map { it.fileName.toString() }.toList().toSortedSet()
    }
  }

  @Synchronized
  override fun getChunkRoot(chunkId: String): Path? {
    // Null when no directory of that name exists, including when the name denotes a plain file.
    val chunkRoot = readSystem.getPath(chunkId)
    return chunkRoot.takeIf { Files.isDirectory(it) }
  }

  @Synchronized
  @Throws(IOException::class)
  override fun appendChunk(chunkSourcePath: Path, chunkId: String) {
    fileSystemModificationLock.withLock {
      // A closed storage ignores the append instead of throwing.
      if (!readSystem.isOpen) return@appendChunk
      if (!Files.exists(chunkSourcePath)) {
        throw NoSuchFileException(chunkSourcePath.toString())
      }

      if (containsChunk(chunkId)) return@appendChunk

      // Taken before copying so the finally block can compare it with what ended up in the
      // storage.
      val sourceChunkSnapshot = takeSourceChunkSnapshot(chunkSourcePath)

      try {
        val timestamp = System.currentTimeMillis()
        // doIOOperation retries while the lambda returns null; the last failed attempt rethrows,
        // so the non-null assertion does not fire for open failures.
        val storageZipFile = FileUtilRt.doIOOperation<JBZipFile, IOException> { lastAttempt: Boolean ->
          try {
            Zip64Util.openZip64File(storagePath, false)
          } catch (e: IOException) {
            if (lastAttempt) throw e else null
          }
        }!!
        storageZipFile.use { zipFile ->
          UncompressedZipFileSystem.create(chunkSourcePath)
            .use { sourceFileSystem ->
              Files.walkFileTree(sourceFileSystem.rootDirectory,
                                 AppendChunkFileVisitor(zipFile, timestamp, this, chunkSourcePath, chunkId))
            }
        }
      }
      catch (e: ProcessCanceledException) {
        // Cancellation is logged and not rethrown, so the verification in finally still runs and
        // may throw if only part of the chunk was copied.
        LOG.error("ProcessCanceledException should not be thrown there", Attachment("pce",  e))
      }
      catch (t : Throwable) {
        LOG.error("Failed to append chunk", t)
        throw t
      }
      finally {
        // This block runs on success and failure alike; an exception thrown here replaces any
        // exception from the copy.
        try {
          readSystem.sync()
        } catch (e: Exception) {
          LOG.error("Failed to sync shared index storage", e)
          throw e
        }

        // A chunk directory that is still absent after the copy is an error, even when the copy
        // itself failed.
        val chunkRoot = getChunkRoot(chunkId) ?: throw IOException("Can't find root for added chunk $chunkId; available roots: ${listChunks()}")
        val storedChunkSnapshot = takeStoredChunkSnapshot(chunkRoot)
        ensureSnapshotsEqual(sourceChunkSnapshot, storedChunkSnapshot)

        // Reached only when verification passed.
        val stats = updateStats()
        LOG.info("Shared Indexes Storage is updated with $chunkId. Total: ${stats.toLogMessage()}")
      }
    }
  }

  override fun toString(): String {
    return storageId
  }
}
