/*
 * Keeps the list of attached chunks and the storage they are read from. downloadChunk checks, in
 * order, whether the chunk is attached, whether it is stored, and otherwise downloads it to a
 * temporary file, appends it to the storage and attaches it. Attaching reads the chunk's metadata,
 * compares its index versions with the IDE's and opens the chunk's content-hash tables, giving the
 * chunk an int id. tryEnumerateContentHash then turns a file into a hash id that carries that int
 * id, and hasSharedIndex uses the int id to find the chunk again. The storage is opened lazily on
 * first use and closed by dispose.
 */
package com.intellij.indexing.shared.platform.impl

import com.intellij.indexing.shared.metadata.SharedIndexMetadata
import com.intellij.indexing.shared.platform.api.AttachChunkResult
import com.intellij.indexing.shared.platform.api.ChunkDescriptor
import com.intellij.indexing.shared.platform.api.MutableSharedIndexStorage
import com.intellij.indexing.shared.platform.api.SharedIndexInfrastructureVersion
import com.intellij.indexing.shared.platform.hash.SharedIndexContentHashProvider
import com.intellij.indexing.shared.platform.hash.SharedIndexHashProviders
import com.intellij.indexing.shared.platform.hash.SharedIndexHashStorage
import com.intellij.indexing.shared.platform.hash.SharedIndexHashStorageImpl
import com.intellij.indexing.shared.platform.impl.layout.FileBasedSharedIndexLocation
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.util.indexing.ID
import com.intellij.util.indexing.IndexedFile
import com.intellij.util.indexing.diagnostic.SharedIndexDiagnostic
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The shared index chunks of the IDE: installs chunks into the storage, attaches them and matches files to them.
 */
interface SharedIndexChunkConfiguration {
  /** Installs the chunk unless it is already attached: downloads it into the storage unless it is there, then attaches it. */
  fun downloadChunk(descriptor: ChunkDescriptor, project: Project?, indicator: ProgressIndicator): DownloadIndexResult

  /** Attaches the stored chunk [chunkId] of [kind]. */
  fun attachChunk(chunkId: String, kind: String, project: Project?): AttachChunkResult

  fun isChunkAttached(chunkId: String): Boolean

  /** Whether a chunk is attached; bundled ones count only when [includeBundled]. */
  fun hasAnyChunk(includeBundled: Boolean): Boolean

  /**
   * The hash id of the file's content in an attached chunk (see [FileContentHashIndexExtension.getHashId]), or
   * [FileContentHashIndexExtension.NULL_HASH_ID] when no attached chunk holds it.
   */
  fun tryEnumerateContentHash(file: IndexedFile): Long

  /** Whether the attached chunk with the int id [chunkId] holds the index [indexId]. */
  fun hasSharedIndex(indexId: ID<*, *>, chunkId: Int): Boolean

  companion object {
    @JvmStatic
    fun getInstance(): SharedIndexChunkConfiguration = service()
  }
}

class SharedIndexChunkConfigurationImpl : SharedIndexChunkConfiguration, Disposable {
  /** A chunk in use: [id] is its int id in hash ids, [indexes] the indexes it holds in this IDE's versions. */
  private class AttachedChunk(val id: Int,
                              val chunkUniqueId: String,
                              val kind: String,
                              val indexes: Set<ID<*, *>>,
                              val hashes: List<Pair<SharedIndexContentHashProvider, SharedIndexHashStorage>>)

  /**
   * Readers iterate this list without locking while attachChunk adds to it. The chunk with int id
   * N sits at position N - 1, which hasSharedIndex relies on.
   */
  private val attached = CopyOnWriteArrayList<AttachedChunk>()

  /**
   * The first access creates the root directory and opens the storage; a broken storage is reset
   * with a warning. Holding the Lazy lets dispose tell whether the storage was ever opened.
   */
  private val storageOpening = lazy {
    Files.createDirectories(getSharedIndexConfigurationRoot())
    SharedIndexZipStorageProvider.tryOpenOrResetIfFailed { LOG.warn("Shared index storage is broken and is reset") }
  }
  private val storage: MutableSharedIndexStorage by storageOpening

  override fun downloadChunk(descriptor: ChunkDescriptor, project: Project?, indicator: ProgressIndicator): DownloadIndexResult {
    val chunkId = descriptor.chunkUniqueId
    // An attached chunk returns at once, without touching the storage.
    if (isChunkAttached(chunkId)) return DownloadIndexResult.ALREADY_DOWNLOADED
    // A chunk that is stored but not attached is attached from the storage, with no download.
    if (storage.containsChunk(chunkId)) {
      SharedIndexesFusCollector.reportLocalIndexLoaded(project, descriptor.kind, chunkId, storage.getSharedIndexStats().sizeInBytes)
      attachChunk(chunkId, descriptor.kind, project)
      return DownloadIndexResult.ALREADY_DOWNLOADED
    }
    val root = getSharedIndexConfigurationRoot()
    Files.createDirectories(root)
    // The temporary file is created in the same root directory, with a name of the form
    // download-*.ijx.
    val chunkFile = Files.createTempFile(root, "download-", ".ijx")
    try {
      // A false result from the descriptor gives FAILED; the finally block still deletes the
      // temporary file.
      if (!descriptor.downloadChunk(chunkFile, project, indicator)) return DownloadIndexResult.FAILED
      // A cancelled download throws here, before anything is appended to the storage.
      indicator.checkCanceled()
      storage.appendChunk(chunkFile, chunkId)
    }
    finally {
      Files.deleteIfExists(chunkFile)
    }
    val result = attachChunk(chunkId, descriptor.kind, project)
    // For example, a downloaded chunk that attaches as Incompatible gives FAILED, even though it
    // now sits in the storage.
    return if (result is AttachChunkResult.Success) DownloadIndexResult.JUST_DOWNLOADED else DownloadIndexResult.FAILED
  }

  /**
   * Synchronized so that the duplicate check in doAttachChunk and the add with id attached.size +
   * 1 run as one step; concurrent attaches could otherwise attach one chunk twice or hand out the
   * same id twice.
   */
  @Synchronized
  override fun attachChunk(chunkId: String, kind: String, project: Project?): AttachChunkResult {
    val result = doAttachChunk(chunkId, kind)
    LOG.info("Shared index chunk $chunkId ($kind) attached: ${result.javaClass.simpleName}")
    SharedIndexesFusCollector.reportIndexAttached(project, kind, chunkId, result)
    if (result is AttachChunkResult.Success) SharedIndexDiagnostic.onIndexAttached(project, kind, chunkId)
    return result
  }

  private fun doAttachChunk(chunkId: String, kind: String): AttachChunkResult {
    val root = storage.getChunkRoot(chunkId) ?: return AttachChunkResult.NotFound
    if (!storage.isCompatibleChunk(chunkId)) return AttachChunkResult.Incompatible
    val metadata = SharedIndexMetadata.readSharedIndexMetadata(root) ?: return AttachChunkResult.Incompatible
    val ideIndexes = SharedIndexInfrastructureVersion.getIdeVersion().fileBasedIndexVersions
    val chunkIndexes = metadata.indexVersion.fileBasedIndexVersions
    // For example, IDE versions {a:1, b:2} and chunk versions {a:1, b:3, c:1} give matching [a],
    // mismatching [b] and redundant [c].
    val matching = chunkIndexes.filter { (name, version) -> ideIndexes[name] == version }.keys.map { ID.create<Any, Any>(it) }
    val mismatching = chunkIndexes.filter { (name, version) -> name in ideIndexes && ideIndexes[name] != version }.keys.map { ID.create<Any, Any>(it) }
    val redundant = (chunkIndexes.keys - ideIndexes.keys).map { ID.create<Any, Any>(it) }
    // Attaching a chunk that is already attached still returns Success but adds no second entry.
    if (attached.none { it.chunkUniqueId == chunkId }) {
      val hashes = SharedIndexHashProviders.getSortedSharedIndexHashingProviders().mapNotNull { provider ->
        val path = FileBasedSharedIndexLocation.getContentHashStoragePath(root, provider.info.providerId)
        // Only providers whose hash table file exists in the chunk are kept, in the sorted
        // provider order; tryEnumerateContentHash tries them in this order.
        if (Files.exists(path)) provider to SharedIndexHashStorageImpl(path, provider.info, true, this) else null
      }
      // Ids start at 1, so the high half of every hash id is non-zero and never equals
      // NULL_HASH_ID. For example, chunk 1 with internal id 5 gives 4294967301.
      attached.add(AttachedChunk(attached.size + 1, chunkId, kind, matching.toSet(), hashes))
    }
    return AttachChunkResult.Success(matching, emptyList(), mismatching, emptyList(), redundant, emptyList(), storage.getSharedIndexStats())
  }

  override fun isChunkAttached(chunkId: String): Boolean = attached.any { it.chunkUniqueId == chunkId }

  /**
   * With only bundled chunks attached, hasAnyChunk(false) is false and hasAnyChunk(true) is true.
   */
  override fun hasAnyChunk(includeBundled: Boolean): Boolean = attached.any { includeBundled || it.kind != BUNDLED_KIND }

  override fun tryEnumerateContentHash(file: IndexedFile): Long {
    // A non-null hash is computed at most once per call, even when several chunks use the same
    // provider.
    val hashes = HashMap<SharedIndexContentHashProvider, ByteArray?>()
    for (chunk in attached) {
      for ((provider, hashStorage) in chunk.hashes) {
        // A null hash means the provider does not apply to this file, so the next provider is
        // tried.
        val hash = hashes.getOrPut(provider) { provider.computeHash(file) } ?: continue
        val internalHashId = hashStorage.tryEnumerate(hash)
        // Internal id 0 means the hash is unknown. The first chunk in attach order that knows the
        // hash wins.
        if (internalHashId != 0) return FileContentHashIndexExtension.getHashId(chunk.id, internalHashId)
      }
    }
    return FileContentHashIndexExtension.NULL_HASH_ID
  }

  /**
   * Int id N is looked up at position N - 1. Ids 0 and any beyond the list give false.
   */
  override fun hasSharedIndex(indexId: ID<*, *>, chunkId: Int): Boolean = attached.getOrNull(chunkId - 1)?.indexes?.contains(indexId) == true

  override fun dispose() {
    attached.clear()
    // The storage is closed only if something opened it, so disposing never opens it just to close
    // it.
    if (storageOpening.isInitialized()) storage.close()
  }

  companion object {
    private val LOG = logger<SharedIndexChunkConfigurationImpl>()

    /** The kind bundled chunks are attached as. */
    const val BUNDLED_KIND: String = "bundled"

    /** Where downloaded chunks are stored. */
    @JvmStatic
    fun getSharedIndexConfigurationRoot(): Path = PathManager.getIndexRoot().resolve("shared_indexes")
  }
}
