/*
 * Puts one writable chunk storage, a list of read-only provided storages, a list of replaceable
 * storages and an in-memory test storage behind a single lookup and close point. getChunkRoot and
 * isCompatibleChunk probe the storages in a fixed order (mutable, provided, replaceable, test) and
 * return on the first storage that answers. addChunk writes into the mutable storage, while
 * addTestChunk writes only into the in-memory storage. The companion builds a holder from the
 * mutable storage at its on-disk paths under the shared index configuration root plus the bundled
 * storages, and can also delete those paths.
 */
package com.intellij.indexing.shared.platform.impl

import com.intellij.indexing.shared.platform.api.MutableSharedIndexStorage
import com.intellij.indexing.shared.platform.api.ReplaceableSharedIndexStorage
import com.intellij.indexing.shared.platform.api.SharedIndexStats
import com.intellij.indexing.shared.platform.api.SharedIndexStorage
import com.intellij.indexing.shared.platform.api.layout.SharedChunkLocation
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.io.FileUtil
import com.intellij.util.io.IOUtil
import org.jetbrains.annotations.TestOnly
import java.io.Closeable
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.jvm.JvmStatic

/**
 * close() closes every storage passed to the constructor, plus the in-memory test storage the
 * holder creates itself.
 */
class SharedIndexStorageHolder(
  private val mutableStorage: MutableSharedIndexStorage,
  private val providedStorages: List<SharedIndexStorage>,
  private val replaceableChunkStorages: MutableList<ReplaceableSharedIndexStorage>)
  : Closeable {

  override fun toString(): String {
    val result = StringBuilder()
    result.append("CompositeStorage{")
    result.append(mutableStorage.toString()).append(", ")
    for (providedStorage in providedStorages) {
      result.append(providedStorage.toString()).append(", ")
    }
    for (replaceableStorage in replaceableChunkStorages) {
      result.append(replaceableStorage.toString()).append(", ")
    }
    result.append(testStorage.toString()).append(", ")
    result.append("}")
    return result.toString()
  }

  /**
   * Visits the storages in the same order that the lookups probe them.
   */
  private fun foreachStorage(action: (SharedIndexStorage) -> Unit) {
    action(mutableStorage)
    providedStorages.forEach(action)
    replaceableChunkStorages.forEach(action)
    action(testStorage)
  }

  private val testStorage = MemBasedSharedIndexStorage()

  /**
   * The first storage with a non-null root wins. If the same id is present in several storages,
   * the mutable storage shadows the others.
   */
  fun getChunkRoot(chunkId: String): SharedChunkLocation? {
    val rootPath = mutableStorage.getChunkRoot(chunkId)
    if (rootPath != null) {
      return rootPath
    }

    for (storage in providedStorages) {
      val root = storage.getChunkRoot(chunkId)
      if (root != null) {
        return root
      }
    }
    for (storage in replaceableChunkStorages) {
      val root = storage.getChunkRoot(chunkId)
      if (root != null) {
        return root
      }
    }

    val root = testStorage.getChunkRoot(chunkId)
    if (root != null) return root

    return null
  }

  @TestOnly
  fun addTestChunk(chunkLocation: SharedChunkLocation, chunkId: String, parentDisposable: Disposable) {
    testStorage.appendChunk(chunkLocation, chunkId)
    Disposer.register(parentDisposable, Disposable {
      testStorage.removeChunk(chunkId)
    })
  }

  @Throws(IOException::class)
  fun addChunk(chunkSourcePath: Path, chunkId: String, option: ChunkStorageOption) {
    when (option) {
      ChunkStorageOption.APPENDABLE -> {
        mutableStorage.appendChunk(chunkSourcePath, chunkId)
      }
      ChunkStorageOption.REPLACEABLE -> {
        TODO("Not supported yet")
      }
    }
  }

  fun getStorageId(): String {
    // union builds a set, so providedStorages come first and the mutable storage last, with
    // duplicates dropped. For example, provided ids "a", "b" and a mutable storage "m" give "a, b,
    // m". Replaceable and test storages are not included.
    return (providedStorages union listOf(mutableStorage)).joinToString(", ") { it.storageId }
  }

  fun getSharedIndexStats(): SharedIndexStats {
    // Starts from the mutable storage's stats and adds each provided storage's stats in turn.
    // Replaceable and test storages are not counted.
    return providedStorages.fold(mutableStorage.sharedIndexStats) { accStats, current ->
      accStats.plus(current.sharedIndexStats)
    }
  }

  fun isCompatibleChunk(chunkId: String): Boolean {
    // Both checks must pass on the same storage. A chunk that is present but incompatible here
    // still falls through to the later storages.
    if (mutableStorage.containsChunk(chunkId) &&  mutableStorage.isCompatibleChunk(chunkId)) {
      return true
    }

    for (storage in providedStorages) {
      if (storage.containsChunk(chunkId) && storage.isCompatibleChunk(chunkId)) {
        return true
      }
    }

    for (storage in replaceableChunkStorages) {
      if (storage.containsChunk(chunkId) && storage.isCompatibleChunk(chunkId)) {
        return true
      }
    }

    if (testStorage.containsChunk(chunkId) && testStorage.isCompatibleChunk(chunkId)) {
      return true
    }

    return false
  }

  override fun close() {
    // Each storage is closed in its own try block, so a failure on one is logged and does not stop
    // the rest from closing.
    try {
      mutableStorage.close()
    }
    catch (t: Throwable) {
      LOG.warn("Failed to close ${mutableStorage}. ${t.message}", t)
    }

    for (storage in providedStorages) {
      try {
        storage.close()
      }
      catch (t: Throwable) {
        LOG.warn("Failed to close ${storage}. ${t.message}", t)
      }
    }

    for (storage in replaceableChunkStorages) {
      try {
        storage.close()
      }
      catch (t: Throwable) {
        LOG.warn("Failed to close ${storage}. ${t.message}", t)
      }
    }

    try {
      testStorage.close()
    }
    catch (t: Throwable) {
      LOG.warn("Failed to close ${testStorage}. ${t.message}", t)
    }
  }

  companion object {
    private val LOG: Logger = logger<SharedIndexStorageHolder>()

    private const val MAIN_STORAGE_OLD_NAME = "chunks.zip"

    const val MAIN_STORAGE_NAME: String = "shared-index.chunks"

    @Throws(IOException::class)
    @JvmStatic
    fun openStoragesOrReset(corruptionHandler: Runnable): SharedIndexStorageHolder {
      // Two locations are used: a single file under the older name and a folder under the current
      // name. The storage constructor receives both.
      val path = SharedIndexChunkConfigurationImpl.getSharedIndexConfigurationRoot().resolve(MAIN_STORAGE_OLD_NAME)
      val pathFolder = SharedIndexChunkConfigurationImpl.getSharedIndexConfigurationRoot().resolve(MAIN_STORAGE_NAME)

      val mutableStorage = IOUtil.openCleanOrResetBroken<SharedIndexMainZipStorage>({
        SharedIndexMainZipStorage(path, pathFolder, "shared index central storage")
      }) {
        corruptionHandler.run()
        if (Files.exists(path)) FileUtil.delete(path)
        if (Files.exists(pathFolder)) FileUtil.delete(pathFolder)
      }

      // Bundled storages are opened only after the mutable storage has been obtained.
      val providedStorages = BundledSharedIndexesResolver.openBundledStorages()
      return SharedIndexStorageHolder(mutableStorage, providedStorages, mutableListOf())
    }

    /**
     * Unlike openStoragesOrReset, this never deletes anything. Any exception from the storage
     * constructor is swallowed by runCatching and turned into a null result.
     */
    internal fun tryOpenStorages(): SharedIndexStorageHolder? {
      val path = SharedIndexChunkConfigurationImpl.getSharedIndexConfigurationRoot().resolve(MAIN_STORAGE_OLD_NAME)
      val pathFolder = SharedIndexChunkConfigurationImpl.getSharedIndexConfigurationRoot().resolve(MAIN_STORAGE_NAME)

      val mutableStorage = runCatching {
        SharedIndexMainZipStorage(path, pathFolder, "shared index central storage")
      }.getOrNull() ?: return null

      val providedStorages = BundledSharedIndexesResolver.openBundledStorages()
      return SharedIndexStorageHolder(mutableStorage, providedStorages, mutableListOf())
    }

    @JvmStatic
    fun deleteMutableStorage() {
      val path = SharedIndexChunkConfigurationImpl.getSharedIndexConfigurationRoot().resolve(MAIN_STORAGE_OLD_NAME)
      val pathFolder = SharedIndexChunkConfigurationImpl.getSharedIndexConfigurationRoot().resolve(MAIN_STORAGE_NAME)

      // Both the file and the folder are removed, so neither on-disk location of the mutable
      // storage is left behind.
      FileUtil.deleteWithRenaming(path.toFile())
      FileUtil.deleteWithRenaming(pathFolder.toFile())
    }
  }
}
