/*
 * Keeps, for each VFS file id, one content-hash id per hash index, stored together in a single
 * file attribute and fronted by a bounded Caffeine cache that every instance of the class shares.
 * put and get go through that cache; on a miss readMultiHashes takes the pending object from
 * unsavedMultiHashes or reads the attribute, and on eviction the removal listener writes dirty
 * entries back on a single-threaded executor. Each stored hash is tagged with a forward-index
 * version, and get ignores entries whose tag differs from the current one, so clear invalidates
 * old data just by bumping the version. Versions come from a small text file of name:int lines,
 * and flush evicts everything and waits for the queued writes.
 */
package com.intellij.indexing.shared.platform.impl

import com.github.benmanes.caffeine.cache.Caffeine
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.util.io.ByteArraySequence
import com.intellij.openapi.vfs.newvfs.FileAttribute
import com.intellij.openapi.vfs.newvfs.persistent.FSRecords
import com.intellij.util.SystemProperties
import com.intellij.util.concurrency.SequentialTaskExecutor
import com.intellij.util.indexing.impl.forward.AbstractForwardIndexAccessor
import com.intellij.util.indexing.impl.forward.ForwardIndex
import com.intellij.util.io.DataExternalizer
import com.intellij.util.io.DataInputOutputUtil
import com.intellij.util.io.MeasurableIndexStore
import it.unimi.dsi.fastutil.ints.Int2ObjectMap
import it.unimi.dsi.fastutil.ints.Int2ObjectMaps
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap
import it.unimi.dsi.fastutil.objects.Object2IntMap
import it.unimi.dsi.fastutil.objects.Object2IntMaps
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap
import java.io.DataInput
import java.io.DataOutput
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readLines
import kotlin.io.path.writeLines
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor

/**
 * One instance serves one HashIndexKey, but all instances share the companion's cache, pending map
 * and version table.
 */
class AttrBasedFileContentHashForwardIndex(private val hashIndexId: HashIndexKey) : ForwardIndex<Int, ByteArraySequence>, MeasurableIndexStore {

  /**
   * close only flushes, and isClosed is always false, so an instance can still be used after
   * close.
   */
  override fun close() = force()

  override fun isClosed(): Boolean = false

  override fun force() {
    flush()
  }

  /**
   * This checks the shared cache, so it reports dirty entries that belong to any index, not just
   * this one.
   */
  override fun isDirty(): Boolean {
    return cachedMultiHashes.asMap().values.any { it.isDirty }
  }

  override fun clear() {
    // The version is bumped before flushing, so entries already stored for this index read as null
    // without being rewritten. Flush errors are logged, not rethrown.
    bumpForwardIndexVersion(hashIndexId)
    try {
      force()
    }
    catch (e: Exception) {
      LOG.error(e)
    }
  }

  /**
   * This is the shared AtomicInteger from indexVersions, and bumpForwardIndexVersion sets it in
   * place, so instances for the same key see the new value.
   */
  @Volatile
  private var indexVersion: AtomicInteger = getForwardIndexVersion(hashIndexId)

  override fun put(inputId: Int, value: ByteArraySequence?) {
    // compute on the cache's map view makes the load-and-modify step atomic per inputId. A null
    // value removes this index's hash for the file.
    cachedMultiHashes.asMap().compute(inputId) { _, oldHashes ->
      val hashes = oldHashes ?: readMultiHashes(inputId)
      hashes.setSerializedHash(hashIndexId.uniqueId, value, indexVersion.get())
    }
  }

  override fun get(inputId: Int): ByteArraySequence? {
    // Loads on a miss. The result is null when this index has no entry or the entry's version
    // differs from the current one.
    return cachedMultiHashes.get(inputId) { readMultiHashes(inputId) }.getSerializedHash(hashIndexId.uniqueId, indexVersion.get())
  }

  override fun keysCountApproximately(): Int {
    // This counts cached file ids across all indexes, not keys of this index.
    return cachedMultiHashes.estimatedSize().toInt()
  }

  /**
   * hashes maps an index uniqueId to its IndexData for one file. It is a synchronized map, so
   * MultiHashesExternalizer.save can lock it.
   */
  private class MultiHashes(val hashes: Int2ObjectMap<IndexData>) {

    /**
     * Only ever set here, never cleared; writeHashes skips the attribute write while it is false.
     */
    @Volatile
    var isDirty: Boolean = false

    fun getSerializedHash(indexId: Int, forwardIndexVersion: Int): ByteArraySequence? {
      val hashData: IndexData = hashes[indexId] ?: return null
      // Example: an entry written at version 5 reads as null once the current version is 6.
      if (hashData.version != forwardIndexVersion) {
        return null
      }
      return AbstractForwardIndexAccessor.serializeKeyToByteSeq(hashData.hashId,
                                                                FileContentHashIndexExtension.HASH_ID_DESCRIPTOR,
                                                                8)
    }

    fun setSerializedHash(indexId: Int, serializedHashId: ByteArraySequence?, forwardIndexVersion: Int): MultiHashes {
      if (serializedHashId == null) {
        val oldData = hashes.remove(indexId)
        if (!isDirty && oldData != null) {
          isDirty = true
        }
      }
      else {
        val hashId = AbstractForwardIndexAccessor
          .deserializeFromByteSeq(serializedHashId, FileContentHashIndexExtension.HASH_ID_DESCRIPTOR)!!

        val newData = IndexData(forwardIndexVersion, hashId)
        val oldData = hashes.put(indexId, newData)
        // IndexData is a data class, so writing the same version and hashId again leaves the
        // object clean.
        if (!isDirty && oldData != newData) {
          isDirty = true
        }
      }
      return this
    }

    /**
     * The copy holds the same map instance, so later puts and removes on either object are seen by
     * both.
     */
    fun copy(): MultiHashes {
      // no need to create a copy of data, because all hash objects are immutable
      return MultiHashes(hashes)
    }
  }

  /**
   * Equality compares both version and hashId, and setSerializedHash relies on this for dirty
   * tracking.
   */
  private data class IndexData(val version: Int, val hashId: Long) {
    object EXTERNALIZER : DataExternalizer<IndexData> {
      override fun save(out: DataOutput, value: IndexData) {
        // The field order, version then hashId, must match both read overloads.
        DataInputOutputUtil.writeINT(out, value.version)
        DataInputOutputUtil.writeLONG(out, value.hashId)
      }

      override fun read(input: DataInput): IndexData {
        return IndexData(version = DataInputOutputUtil.readINT(input), hashId = DataInputOutputUtil.readLONG(input))
      }

      fun read(input: ByteBuffer): IndexData {
        return IndexData(version = DataInputOutputUtil.readINT(input), hashId = DataInputOutputUtil.readLONG(input))
      }
    }
  }

  companion object {
    private val LOG = logger<AttrBasedFileContentHashForwardIndex>()

    private val USE_COROUTINE_DISPATCHER = SystemProperties.getBooleanProperty(
      "AttrBasedFileContentHashForwardIndex.USE_COROUTINE_DISPATCHER", false
    )

    private val FILE_ATTRIBUTE = FileAttribute("file.content.hash.forward.multi.index", 1, false)

    /**
     * Every object returned by readMultiHashes is registered here until writeHashes runs for it. A
     * reload between eviction and the asynchronous write therefore reuses the pending data instead
     * of reading a stale attribute.
     */
    private val unsavedMultiHashes = ConcurrentHashMap<Int, MultiHashes>()

    /**
     * A sequential executor runs removal-listener writes one at a time, and flush relies on this
     * by queuing a marker task behind them.
     */
    private val cacheHousekeepingExecutor: Executor = when {
      USE_COROUTINE_DISPATCHER -> Dispatchers.IO.limitedParallelism(1).asExecutor()
      else -> SequentialTaskExecutor.createSequentialApplicationPoolExecutor("Shared Index Hash Index Flushing Queue")
    }

    /**
     * Holds at most 128 file ids. Eviction, invalidation and replacement all reach the listener,
     * which persists the entry.
     */
    private val cachedMultiHashes = Caffeine.newBuilder()
      .maximumSize(128)
      .executor(cacheHousekeepingExecutor)
      .removalListener<Int, MultiHashes> { inputId, hashes, cause -> if (inputId != null && hashes != null) writeHashes(inputId, hashes) }
      .build<Int, MultiHashes>()

    /**
     * The attribute is written only when dirty. The entry always leaves unsavedMultiHashes, even
     * if the write fails, and the error is logged and rethrown.
     */
    private fun writeHashes(inputId: Int, hashes: MultiHashes) {
      try {
        if (hashes.isDirty) {
          FSRecords.writeAttribute(inputId, FILE_ATTRIBUTE).use {
            MultiHashesExternalizer.save(it, hashes)
          }
        }
      }
      catch (e: Throwable) {
        LOG.error(e)
        throw e
      }
      finally {
        // The two-argument remove drops only this exact object, so a newer object registered under
        // the same id stays.
        unsavedMultiHashes.remove(inputId, hashes)
      }
    }

    private fun readMultiHashes(inputId: Int): MultiHashes {
      // With no pending object, the attribute is read, or an empty set is made if none is stored.
      // With a pending object, a copy sharing its map is registered instead.
      return unsavedMultiHashes.compute(inputId) { _, oldUnsavedHashes ->
        if (oldUnsavedHashes == null) {
          readFromAttrs(inputId) ?: newMultiHashes()
        }
        else {
          oldUnsavedHashes.copy()
        }
      }!! // intentional
    }

    private fun newMultiHashes(): MultiHashes {
      val hashes = Int2ObjectMaps.synchronize(Int2ObjectOpenHashMap<IndexData>())
      return MultiHashes(hashes)
    }

    /**
     * A null result means nothing is stored, and readMultiHashes then starts empty.
     */
    private fun readFromAttrs(inputId: Int) = FSRecords.readAttributeRawWithLock(inputId, FILE_ATTRIBUTE, MultiHashesExternalizer::read)

    private object MultiHashesExternalizer : DataExternalizer<MultiHashes> {
      override fun save(out: DataOutput, data: MultiHashes) {
        // Locking the map blocks puts and removes while the size and entries are written, so the
        // count matches the entries that follow.
        synchronized(data.hashes) {
          // Format: the entry count, then per entry the index id, version and hashId. Two indexes
          // give a count of 2 followed by two such triples.
          DataInputOutputUtil.writeINT(out, data.hashes.size)

          data.hashes.int2ObjectEntrySet().forEach { (indexId, indexData) ->
            DataInputOutputUtil.writeINT(out, indexId)
            IndexData.EXTERNALIZER.save(out, indexData)
          }
        }
      }

      override fun read(`in`: DataInput): MultiHashes {
        val size = DataInputOutputUtil.readINT(`in`)
        val hashes = Int2ObjectOpenHashMap<IndexData>(size)
        for (i in 0 until size) {
          hashes.put(DataInputOutputUtil.readINT(`in`), IndexData.EXTERNALIZER.read(`in`))
        }

        return MultiHashes(Int2ObjectMaps.synchronize(hashes))
      }

      // The ByteBuffer variant used by readFromAttrs. It must stay in step with save.
      fun read(input: ByteBuffer): MultiHashes {
        val size = DataInputOutputUtil.readINT(input)
        val hashes = Int2ObjectOpenHashMap<IndexData>(size)
        for (i in 0 until size) {
          hashes.put(DataInputOutputUtil.readINT(input), IndexData.EXTERNALIZER.read(input))
        }

        return MultiHashes(Int2ObjectMaps.synchronize(hashes))
      }
    }

    /** Key: index key, Value: current forward index version of that index */
    private val indexVersions: MutableMap<HashIndexKey, AtomicInteger> = ConcurrentHashMap()

    private val indexVersionFile = ReindexCountFile(
      SharedIndexChunkConfigurationImpl.getSharedIndexConfigurationRoot().resolve("forward.index.versions")
    )

    private fun calculateForwardIndexVersion(hashIndexId: HashIndexKey): Int {
      // Example: a stored count of 2 and a base of 100 give 102, plus the infrastructure constant.
      return getCurrentReindexCount(hashIndexId) + SharedIndexInfrastructure.SHARED_INDEX_INFRASTRUCTURE_VERSION
    }

    @JvmStatic
    @Synchronized
    fun bumpForwardIndexVersion(hashIndexId: HashIndexKey) {
      // Persists the increment first, then updates the shared in-memory value. The method is
      // synchronized on the companion.
      indexVersionFile.bumpVersion(hashIndexId)
      // Setting the existing AtomicInteger in place updates every instance that already holds it.
      indexVersions.computeIfAbsent(hashIndexId) { AtomicInteger() }.set(calculateForwardIndexVersion(hashIndexId))
    }

    private fun getForwardIndexVersion(hashIndexId: HashIndexKey): AtomicInteger {
      return indexVersions.computeIfAbsent(hashIndexId) {
        AtomicInteger(calculateForwardIndexVersion(hashIndexId))
      }
    }

    private fun getCurrentReindexCount(hashIndexId: HashIndexKey): Int {
      // Missing names read as 0, the default for this fastutil map, so a key that was never bumped
      // with no base stored yields 0.
      return indexVersionFile.getIndexVersion(hashIndexId) + indexVersionFile.baseVersion
    }

    @JvmStatic
    fun disposeAllCaches() {
      // Dropping the table makes the next getForwardIndexVersion recompute from the file.
      indexVersions.clear()
      flush()
    }

    private fun flush() {
      // Every cached entry goes to the removal listener, which queues its write on the
      // housekeeping executor.
      cachedMultiHashes.invalidateAll()
      val flusher = CompletableFuture<Unit>()
      // On the sequential executor this marker completes only after the tasks queued before it.
      cacheHousekeepingExecutor.execute { flusher.complete(Unit) }
      // Waits up to eleven one-minute rounds. Timeouts and rejections are swallowed, and once the
      // marker is done later rounds return at once.
      repeat(11) {
        try {
          flusher.get(1, TimeUnit.MINUTES)
        }
        catch (_: TimeoutException) {}
        catch (_: RejectedExecutionException) {}
        if (flusher.isDone) {
          return@repeat
        }
      }
      // As a fallback, pending entries are written on the calling thread.
      if (!flusher.isDone && unsavedMultiHashes.isNotEmpty()) {
        LOG.error("Too long flush operation. Trying to flush manually...")
        for ((inputId, hashes) in unsavedMultiHashes) {
          writeHashes(inputId, hashes)
        }
      }
      // Anything still pending after both attempts is reported as an IOException.
      if (unsavedMultiHashes.isNotEmpty()) {
        throw IOException("data was not flushed")
      }
    }

    @JvmStatic
    fun readVersions() {
      indexVersionFile.readVersions()
    }

    @JvmStatic
    fun bumpBaseVersion() {
      indexVersionFile.bumpBaseVersion()
    }

    /**
     * A text file of name:int lines. Every access is synchronized on the instance.
     */
    private class ReindexCountFile(private val file: Path) {
      /**
       * Read when the file object is created; readVersions reads the file again.
       */
      private var idToVersion: Object2IntMap<String> = readFile(file)

      @Synchronized
      fun readVersions() {
        idToVersion = readFile(file)
      }

      val baseVersion: Int
        @Synchronized
        get() = idToVersion.getInt(BASE_VERSION_PROPERTY_NAME)

      @Synchronized
      fun getIndexVersion(key: HashIndexKey): Int {
        return idToVersion.getInt(versionPropertyName(key))
      }

      @Synchronized
      fun bumpBaseVersion() {
        // The base becomes the low 16 bits of the current time, sign-extended, so it lies in
        // -32768..32767.
        idToVersion.put(BASE_VERSION_PROPERTY_NAME, System.currentTimeMillis().toShort().toInt())
        writeFile(file, idToVersion)
      }

      @Synchronized
      fun bumpVersion(key: HashIndexKey) {
        // An absent name becomes 1, otherwise it is incremented; addExact throws on overflow. The
        // whole file is rewritten on each bump.
        idToVersion.mergeInt(versionPropertyName(key), 1, Math::addExact)
        writeFile(file, idToVersion)
      }

      companion object {
        private const val BASE_VERSION_PROPERTY_NAME = "shared.index.file.content.hash.forward.index.base"

        private fun versionPropertyName(hashIndexId: HashIndexKey): String {
          return "shared.index.file.content.hash.forward.index.$hashIndexId"
        }

        private fun readFile(file: Path): Object2IntMap<String> {
          // A missing file is created empty, so every version starts at 0.
          if (!file.exists()) return setupNewFile(file)
          return try {
            Object2IntOpenHashMap<String>().also { versions ->
              file.readLines().forEach {
                // Splitting at the last colon keeps colons in names, so "a:b:3" gives the key
                // "a:b" and the value 3.
                versions[it.substringBeforeLast(":")] = it.substringAfterLast(":").toInt()
              }
            }
          }
          catch (e: NumberFormatException) {
            // An unreadable or malformed file is replaced by an empty one, which resets every
            // count to 0.
            setupNewFile(file)
          }
          catch (e: IOException) {
            setupNewFile(file)
          }
        }

        private fun setupNewFile(file: Path): Object2IntMap<String> {
          return Object2IntOpenHashMap<String>().also { versions ->
            writeFile(file, versions)
          }
        }

        private fun writeFile(file: Path, versions: Object2IntMap<String>) {
          file.parent.createDirectories()
          // One line per entry, in the map's iteration order.
          Object2IntMaps.fastIterable(versions).map { "${it.key}:${it.intValue}" }.let { file.writeLines(it) }
        }
      }
    }
  }
}
