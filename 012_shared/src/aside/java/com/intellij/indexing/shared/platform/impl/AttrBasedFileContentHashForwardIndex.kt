/*
 * Stores one content hash id per file for each hash index. The data sits in a single VFS file
 * attribute per file, shared by every index and keyed by the index's unique id. Reads and writes
 * go through a Caffeine cache of up to 128 files shared by all instances. Files evicted or
 * invalidated from that cache are written back on a sequential executor, and unsavedMultiHashes
 * holds them until they are written. Each stored hash carries a version number. Bumping the
 * version through clear hides old hashes without deleting them.
 */
package com.intellij.indexing.shared.platform.impl

import com.github.benmanes.caffeine.cache.Caffeine
import com.github.benmanes.caffeine.cache.RemovalCause
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.util.EmptyRunnable
import com.intellij.openapi.util.io.ByteArraySequence
import com.intellij.openapi.vfs.newvfs.FileAttribute
import com.intellij.openapi.vfs.newvfs.persistent.FSRecords
import com.intellij.util.concurrency.SequentialTaskExecutor
import com.intellij.util.indexing.impl.forward.AbstractForwardIndexAccessor
import com.intellij.util.indexing.impl.forward.ForwardIndex
import com.intellij.util.io.DataExternalizer
import com.intellij.util.io.DataInputOutputUtil
import com.intellij.util.io.MeasurableIndexStore
import it.unimi.dsi.fastutil.ints.Int2ObjectMaps
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap
import it.unimi.dsi.fastutil.objects.Object2IntMap
import it.unimi.dsi.fastutil.objects.Object2IntMaps
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap
import java.io.DataInput
import java.io.DataOutput
import java.io.IOException
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readLines
import kotlin.io.path.writeLines
import kotlin.jvm.JvmStatic

@OptIn(ExperimentalStdlibApi::class)
internal class AttrBasedFileContentHashForwardIndex(
  private val hashIndexId: HashIndexKey,
) : ForwardIndex<Int, ByteArraySequence>, MeasurableIndexStore {
  /**
   * Comes from the shared indexVersions map, so bumpForwardIndexVersion updates this same object
   * in place. Every instance for the same key then sees the new version at once.
   */
  @Volatile
  private var indexVersion: AtomicInteger = getForwardIndexVersion(hashIndexId)

  override fun close() {
    force()
  }

  override fun force() {
    flush()
  }

  /**
   * Bumping the version makes every hash stored for this index return null from get. The flush
   * that follows writes the whole shared cache. Its failures are logged, not rethrown.
   */
  override fun clear() {
    bumpForwardIndexVersion(hashIndexId)
    try {
      force()
    }
    catch (e: Exception) {
      log.error(e)
    }
  }

  /**
   * Runs inside compute, so a concurrent put or get for the same file id cannot load the entry
   * twice. The entry comes from the cache if present, otherwise from unsavedMultiHashes or the
   * attribute.
   */
  override fun put(key: Int, value: ByteArraySequence?) {
    cachedMultiHashes.asMap().compute(key) { _, oldHashes ->
      val multiHashes = oldHashes ?: readMultiHashes(key)
      multiHashes.setSerializedHash(hashIndexId.uniqueId, value, indexVersion.get())
    }
  }

  /**
   * A hash written under an older version reads as null. For example, after clear raises the
   * version from 5 to 6, a hash saved with version 5 is no longer returned.
   */
  override fun get(key: Int): ByteArraySequence? {
    return cachedMultiHashes.get(key) {
      readMultiHashes(key)
    }.getSerializedHash(hashIndexId.uniqueId, indexVersion.get())
  }

  /**
   * Counts files held in the cache shared by all hash indexes, not only keys of this index.
   */
  override fun keysCountApproximately(): Int {
    return cachedMultiHashes.estimatedSize().toInt()
  }

  companion object {
    private val log = logger<AttrBasedFileContentHashForwardIndex>()

    private val multiHashesAttr = FileAttribute("file.content.hash.forward.multi.index", 1, false)

    /**
     * Entries loaded through readMultiHashes stay here until writeHashes runs for that same
     * object. A file dropped from the cache is therefore still found here before its write
     * finishes.
     */
    private val unsavedMultiHashes: ConcurrentHashMap<Int, MultiHashes> = ConcurrentHashMap()

    val executor: ExecutorService = SequentialTaskExecutor
      .createSequentialApplicationPoolExecutor("Shared Index Hash Index Flushing Queue")

    /**
     * Every removal writes back through the listener, whatever the cause: size eviction,
     * invalidateAll or replacement. Routing the listener through the sequential executor lets
     * flush wait for all pending writes.
     */
    private val cachedMultiHashes = Caffeine.newBuilder()
      .maximumSize(128)
      .executor(executor)
      .removalListener { key: Int?, value: MultiHashes?, cause: RemovalCause ->
        if (key != null && value != null) {
          writeHashes(key, value)
        }
      }
      .build<Int, MultiHashes>()

    /**
     * Only dirty entries are written. The finally block removes the entry even when the write
     * fails, and the error is rethrown after logging.
     */
    private fun writeHashes(key: Int, value: MultiHashes) {
      try {
        if (value.isDirty) {
          FSRecords.writeAttribute(key, multiHashesAttr).use {
            MultiHashesExternalizer.save(it, value)
          }
        }
      }
      catch (e: Throwable) {
        log.error(e)
        throw e
      }
      finally {
        // The two-argument remove drops the entry only if it still maps to this same object. A
        // newer copy put there by readMultiHashes is kept.
        unsavedMultiHashes.remove(key, value)
      }
    }

    /**
     * Checks unsavedMultiHashes before the attribute, so a file evicted but not yet written is not
     * read back from stale attribute data.
     */
    private fun readMultiHashes(key: Int): MultiHashes {
      return unsavedMultiHashes.compute(key) { _: Int, oldUnsavedHashes: MultiHashes? ->
        if (oldUnsavedHashes == null) {
          readFromAttrs(key) ?: newMultiHashes()
        }
        else {
          // The copy shares the same hashes map but starts with isDirty false. Both objects
          // therefore see later changes to the map.
          oldUnsavedHashes.copy()
        }
      }!!
    }

    private fun newMultiHashes(): MultiHashes {
      return MultiHashes(Int2ObjectMaps.synchronize(Int2ObjectOpenHashMap<IndexData>()) as Int2ObjectMaps.SynchronizedMap<IndexData>)
    }

    private fun readFromAttrs(fileId: Int): MultiHashes? {
      return FSRecords.readAttributeWithLock(fileId, multiHashesAttr)?.use {
        MultiHashesExternalizer.read(it)
      }
    }

    private val indexVersions = ConcurrentHashMap<HashIndexKey, AtomicInteger>()

    private val indexVersionFile = ReindexCountFile(
      SharedIndexChunkConfigurationImpl.getSharedIndexConfigurationRoot().resolve("forward.index.versions"))

    /**
     * For example, a reindex count of 2, a base of 100 and an infrastructure version of 3 give
     * 105.
     */
    private fun calculateForwardIndexVersion(hashIndexId: HashIndexKey): Int {
      val currentFileVersion = getCurrentReindexCount(hashIndexId)
      return currentFileVersion + SharedIndexInfrastructure.SHARED_INDEX_INFRASTRUCTURE_VERSION
    }

    @Synchronized
    @JvmStatic
    fun bumpForwardIndexVersion(hashIndexId: HashIndexKey) {
      indexVersionFile.bumpVersion(hashIndexId)
      indexVersions.computeIfAbsent(hashIndexId) { AtomicInteger() }.set(calculateForwardIndexVersion(hashIndexId))
    }

    private fun getForwardIndexVersion(hashIndexId: HashIndexKey): AtomicInteger {
      return indexVersions.computeIfAbsent(hashIndexId) { AtomicInteger(calculateForwardIndexVersion(hashIndexId)) }
    }

    /**
     * A name missing from the file reads as the map's default value, which is 0 for a fresh
     * fastutil map.
     */
    private fun getCurrentReindexCount(hashIndexId: HashIndexKey): Int = indexVersionFile.getIndexVersion(hashIndexId) +
                                                                         indexVersionFile.getBaseVersion()

    @JvmStatic
    fun disposeAllCaches() {
      // Clearing the map makes later instances recalculate their version from the file. Instances
      // that already exist keep the AtomicInteger they were given.
      indexVersions.clear()
      flush()
    }

    /**
     * The empty task runs on the same sequential executor as the removal writes, so it finishes
     * only after the writes queued before it.
     */
    private fun flush() {
      cachedMultiHashes.invalidateAll() // enqueue saving
      val flusher = executor.submit(EmptyRunnable.getInstance())

      // wait for enqueue saving.
      // Caffeine is asynchronous, so the removal listener is called on separate thread.
      repeat(11) {
        try {
          // Waits one minute per attempt, up to eleven attempts. After that, any entries still
          // unsaved are written on the calling thread.
          flusher.get(1, TimeUnit.MINUTES)
        }
        catch (_: TimeoutException) { // continue to wait
        }
        catch (_: RejectedExecutionException) {
          // do nothing
        }
        if (flusher.isDone) {
          // all is flushed
          return
        }
      }
      if (!flusher.isDone && unsavedMultiHashes.isNotEmpty()) {
        log.error("Too long flush operation. Trying to flush manually...")
        unsavedMultiHashes.forEach { key, value ->
          writeHashes(key, value)
        }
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
     * Keeps the version counters in a text file, one "name:number" per line. readVersions must run
     * before any getter or bump, because idToVersion is lateinit until then.
     */
    private class ReindexCountFile(
        private val file: Path) {
      private lateinit var idToVersion: Object2IntMap<String>

      @Synchronized
      fun readVersions() {
        idToVersion = readFile(file)
      }

      @Synchronized
      fun getBaseVersion(): Int = idToVersion.getInt(baseVersionPropertyName)

      @Synchronized
      fun getIndexVersion(key: HashIndexKey): Int = idToVersion.getInt(versionPropertyName(key))

      @Synchronized
      fun bumpBaseVersion() {
        // The millisecond clock is cut down to a Short, so the base always falls between -32768
        // and 32767.
        idToVersion[baseVersionPropertyName] = System.currentTimeMillis().toShort().toInt()
        writeFile(file, idToVersion)
      }

      @Synchronized
      fun bumpVersion(key: HashIndexKey) {
        // An absent name starts at 1. An overflow throws from addExact instead of wrapping around.
        idToVersion.mergeInt(versionPropertyName(key), 1, Math::addExact)
        writeFile(file, idToVersion)
      }

      companion object {
        @Deprecated("")
        private const val baseVersionPropertyName = "shared.index.file.content.hash.forward.index.base"

        private fun versionPropertyName(hashIndexId: HashIndexKey) = "shared.index.file.content.hash.forward.index.$hashIndexId"

        private fun readFile(
          file: Path,
        ): Object2IntMap<String> {
          if (!file.exists()) {
            return setupNewFile(file)
          }
          try {
            val versions = Object2IntOpenHashMap<String>()
            file.readLines().forEach {
              // Splitting at the last colon keeps colons inside the index key name. A number that
              // does not parse makes the whole file get recreated empty.
              val name = it.substringBeforeLast(":")
              val version = it.substringAfterLast(":").toInt()
              versions[name] = version
            }
            return versions
          }
          catch (_: NumberFormatException) {
            // broken file, reindex
            return setupNewFile(file)
          }
          catch (_: IOException) {
            return setupNewFile(file)
          }
        }

        /**
         * Writes the empty map to disk at once, so a missing or broken file is replaced and every
         * counter restarts at zero.
         */
        private fun setupNewFile(file: Path): Object2IntMap<String> = Object2IntOpenHashMap<String>().also { writeFile(file, it) }

        private fun writeFile(file: Path, versions: Object2IntMap<String>) {
          file.parent.createDirectories()
          file.writeLines(Object2IntMaps.fastIterable(versions).map { it.key + ":" + it.intValue })
        }
      }
    }
  }

  /**
   * Holds the hash data of one file for every index, keyed by each index's unique id. isDirty
   * tells writeHashes whether the attribute needs rewriting.
   */
  private class MultiHashes(val hashes: Int2ObjectMaps.SynchronizedMap<IndexData>) {
    @Volatile
    var isDirty = false

    /**
     * The hash id is turned back into bytes with the shared hash id descriptor and a size hint of
     * 8 bytes.
     */
    fun getSerializedHash(indexId: Int, forwardIndexVersion: Int): ByteArraySequence? = hashes[indexId]?.let {
      if (it.version != forwardIndexVersion) {
        return null
      }
      AbstractForwardIndexAccessor.serializeKeyToByteSeq((it.hashId), FileContentHashIndexExtension.HASH_ID_DESCRIPTOR, 8)
    }

    /**
     * A null value removes this index's entry. That marks the object dirty only if an entry was
     * actually there.
     */
    fun setSerializedHash(indexId: Int, serializedHashId: ByteArraySequence?, forwardIndexVersion: Int): MultiHashes {
      if (serializedHashId == null) {
        val oldData = hashes.remove(indexId)
        if (!isDirty && oldData != null) {
          isDirty = true
        }
      }
      else {
        val hashId = AbstractForwardIndexAccessor.deserializeFromByteSeq(serializedHashId, FileContentHashIndexExtension.HASH_ID_DESCRIPTOR)
        val indexData = IndexData(forwardIndexVersion, hashId)
        val oldIndexData = hashes.put(indexId, indexData)
        // IndexData is a data class, so storing an equal version and hash id leaves the entry
        // clean and spares a write.
        if (!isDirty && oldIndexData != indexData) {
          isDirty = true
        }
      }
      return this
    }

    fun copy() = MultiHashes(hashes)
  }

  private data class IndexData(val version: Int, val hashId: Long) {
    /**
     * Each record is written as an int version followed by a long hash id.
     */
    object EXTERNALIZER : DataExternalizer<IndexData> {
      override fun save(out: DataOutput, value: IndexData) {
        DataInputOutputUtil.writeINT(out, value.version)
        DataInputOutputUtil.writeLONG(out, value.hashId)
      }

      override fun read(`in`: DataInput): IndexData {
        return IndexData(DataInputOutputUtil.readINT(`in`), DataInputOutputUtil.readLONG(`in`))
      }
    }
  }

  /**
   * Writes the entry count, then for each entry the index id followed by its IndexData record.
   */
  private object MultiHashesExternalizer : DataExternalizer<MultiHashes> {
    override fun save(out: DataOutput, data: MultiHashes) {
      // Iterating a fastutil synchronized map requires holding its lock, or a concurrent put could
      // change the map while it is being written.
      synchronized(data.hashes) {
        DataInputOutputUtil.writeINT(out, data.hashes.size)
        for ((indexId, indexData) in data.hashes) {
          DataInputOutputUtil.writeINT(out, indexId)
          IndexData.EXTERNALIZER.save(out, indexData)
        }
      }
    }

    /**
     * Builds a fresh map from the attribute. The object it returns starts clean, since isDirty
     * defaults to false.
     */
    override fun read(`in`: DataInput): MultiHashes {
      val size = DataInputOutputUtil.readINT(`in`)
      val result = Int2ObjectOpenHashMap<IndexData>(size)
      repeat(size) {
        result[DataInputOutputUtil.readINT(`in`)] = IndexData.EXTERNALIZER.read(`in`)
      }
      return MultiHashes(Int2ObjectMaps.synchronize(result) as Int2ObjectMaps.SynchronizedMap<IndexData>)
    }
  }
}
