package com.intellij.indexing.shared.platform.api

import java.io.Closeable
import java.io.IOException
import java.nio.file.Path

/**
 * Where shared index chunks lie: each chunk is a directory (its chunk root) named by its id.
 */
interface SharedIndexStorage : Closeable {
  val storageId: String

  fun getSharedIndexStats(): SharedIndexStats

  /** Whether this IDE can attach the chunk. */
  fun isCompatibleChunk(chunkId: String): Boolean

  /** The chunk's root directory, or null when the storage does not hold it. */
  fun getChunkRoot(chunkId: String): Path?

  fun containsChunk(chunkId: String): Boolean = getChunkRoot(chunkId) != null
}

/** A storage that chunks can be added to. */
interface MutableSharedIndexStorage : SharedIndexStorage {
  /** Copies the chunk `.ijx` at [chunkSourcePath] into the storage as [chunkId]; a chunk already held is kept. */
  @Throws(IOException::class)
  fun appendChunk(chunkSourcePath: Path, chunkId: String)
}

/** Opens a storage, resetting it when it is broken. */
interface SharedIndexStorageProvider<T : SharedIndexStorage> {
  @Throws(IOException::class)
  fun tryOpenOrResetIfFailed(corruptionHandler: Runnable): T
}

/** How much a storage holds. */
data class SharedIndexStats(val sizeInBytes: Long, val chunks: Int) {
  operator fun plus(other: SharedIndexStats): SharedIndexStats = SharedIndexStats(sizeInBytes + other.sizeInBytes, chunks + other.chunks)

  fun toLogMessage(): String = "$chunks chunks, $sizeInBytes bytes"
}
