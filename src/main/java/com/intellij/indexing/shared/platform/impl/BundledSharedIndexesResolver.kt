/*
 * Finds the chunks shipped through the bundled provider extension point and joins their storages
 * with the main writable storage. Each provider may report a chunk id and open a read-only
 * storage. attachPreBuiltIndexesAction asks the chunk configuration to attach each id as the
 * bundled kind and sorts the ids by result. SingleChunkReadonlyZipStorage serves one chunk from a
 * zip file. SharedIndexZipCompositeStorage puts the writable storage first and the bundled ones
 * after it, so lookups prefer the writable one and new chunks go only there.
 */
package com.intellij.indexing.shared.platform.impl

import com.intellij.indexing.shared.metadata.SharedIndexMetadata
import com.intellij.indexing.shared.platform.api.AttachChunkResult
import com.intellij.indexing.shared.platform.api.MutableSharedIndexStorage
import com.intellij.indexing.shared.platform.api.SharedIndexInfrastructureVersion
import com.intellij.indexing.shared.platform.api.SharedIndexStats
import com.intellij.indexing.shared.platform.api.SharedIndexStorage
import com.intellij.indexing.shared.util.zipFs.UncompressedZipFileSystem
import com.intellij.openapi.components.Service
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path

val bundledSharedIndexProviderEP: ExtensionPointName<BundledSharedIndexProvider> =
  ExtensionPointName("com.intellij.indexing.shared.bundledSharedIndexProvider")

/**
 * The shared index chunks that come with the IDE or a plugin ([BundledSharedIndexProvider] extensions).
 */
@Service
class BundledSharedIndexesResolver {
  // Providers whose chunkId is null are left out, so the list can be shorter than the extension
  // list.
  fun listChunkIds(): List<String> = bundledSharedIndexProviderEP.extensionList.mapNotNull { it.chunkId }

  // Providers that open no storage (null) are dropped the same way.
  fun openBundledStorages(): List<SharedIndexStorage> = bundledSharedIndexProviderEP.extensionList.mapNotNull { it.openChunkStorage() }
}

/**
 * Attaches the bundled chunks [indexes] for [project]: the ids attached go to [attached], the others to [skipped].
 */
fun attachPreBuiltIndexesAction(indexes: List<String>, project: Project, attached: MutableList<String>, skipped: MutableList<String>) {
  val configuration = SharedIndexChunkConfiguration.getInstance()
  for (chunkId in indexes) {
    val result = configuration.attachChunk(chunkId, SharedIndexChunkConfigurationImpl.BUNDLED_KIND, project)
    // Every result other than Success, such as NotFound or Incompatible, puts the id into skipped.
    if (result is AttachChunkResult.Success) attached += chunkId else skipped += chunkId
  }
}

/**
 * Kotlin call sites of constructors marked with this annotation must opt in explicitly.
 */
@RequiresOptIn("Opens a storage without the storage provider")
annotation class InternalStorageApi

/**
 * A read-only storage of the one chunk [chunkId] in the `.ijx` at [path].
 */
class SingleChunkReadonlyZipStorage @InternalStorageApi constructor(private val chunkId: String,
                                                                   private val path: Path,
                                                                   override val storageId: String) : SharedIndexStorage {
  /**
   * The zip file system is opened once, at construction, and stays open until close.
   */
  private val fileSystem = UncompressedZipFileSystem.create(path)

  /**
   * The size is that of the whole file at path, read each time the stats are asked for.
   */
  override fun getSharedIndexStats(): SharedIndexStats = SharedIndexStats(Files.size(path), 1)

  override fun isCompatibleChunk(chunkId: String): Boolean {
    // A foreign chunk id gives a null root and so false, as does a chunk without readable
    // metadata.
    val metadata = getChunkRoot(chunkId)?.let { SharedIndexMetadata.readSharedIndexMetadata(it) } ?: return false
    return SharedIndexInfrastructureVersion.getIdeVersion().isSuitableMetadata(metadata)
  }

  /**
   * Any id other than the one this storage was built for gives null.
   */
  override fun getChunkRoot(chunkId: String): Path? = if (chunkId == this.chunkId) fileSystem.rootDirectory else null

  override fun close() {
    fileSystem.close()
  }

  override fun toString(): String = storageId
}

/**
 * The main storage with bundled storages over it: lookups ask each in turn, chunks are added to the main one.
 */
class SharedIndexZipCompositeStorage(private val mutableStorage: MutableSharedIndexStorage,
                                     private val bundledStorages: List<SharedIndexStorage>) : MutableSharedIndexStorage {
  /**
   * The writable storage comes first, so when both it and a bundled storage hold a chunk,
   * getChunkRoot returns the writable copy.
   */
  private val storages = listOf(mutableStorage) + bundledStorages

  /**
   * For example, storages with the ids "main" and "b1" give "main, b1".
   */
  override val storageId: String
    get() = storages.joinToString(", ") { it.storageId }

  /**
   * The list always holds at least the writable storage, so reduce never sees an empty list.
   */
  override fun getSharedIndexStats(): SharedIndexStats = storages.map { it.getSharedIndexStats() }.reduce(SharedIndexStats::plus)

  /**
   * A chunk counts as compatible if any storage that holds it finds it compatible.
   */
  override fun isCompatibleChunk(chunkId: String): Boolean = storages.any { it.containsChunk(chunkId) && it.isCompatibleChunk(chunkId) }

  override fun getChunkRoot(chunkId: String): Path? = storages.firstNotNullOfOrNull { it.getChunkRoot(chunkId) }

  override fun appendChunk(chunkSourcePath: Path, chunkId: String) {
    // Bundled storages are read-only, so appended chunks always land in the writable storage.
    mutableStorage.appendChunk(chunkSourcePath, chunkId)
  }

  override fun close() {
    // The bundled storages passed in are closed here as well.
    storages.forEach { it.close() }
  }

  override fun toString(): String = storageId
}
