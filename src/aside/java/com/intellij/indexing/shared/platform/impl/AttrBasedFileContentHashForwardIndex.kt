/*
 * Keeps, for each VFS file id, a map from index id to a version-stamped 64-bit hash id, stored in
 * one file attribute shared by every hash index. All instances share a static Caffeine cache of
 * 128 entries; eviction or invalidation hands an entry to a removal listener on a sequential
 * executor, which writes dirty maps back to the attribute. Loaded maps stay registered in
 * unsavedMultiHashes until written, so a reload before the write finishes reuses memory rather
 * than the stale attribute. Entries stamped with another version read as absent, so bumping an
 * index's version empties it without rewriting attributes.
 */
package com.intellij.indexing.shared.platform.impl

import com.github.benmanes.caffeine.cache.Caffeine
import com.github.benmanes.caffeine.cache.RemovalListener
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
import com.intellij.util.io.exists

import it.unimi.dsi.fastutil.ints.Int2ObjectMaps
import it.unimi.dsi.fastutil.ints.Int2ObjectMaps.SynchronizedMap
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap
import it.unimi.dsi.fastutil.objects.Object2IntMap
import it.unimi.dsi.fastutil.objects.Object2IntMaps
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap

import java.io.DataInput
import java.io.DataOutput
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger

class AttrBasedFileContentHashForwardIndex(private val hashIndexId: HashIndexKey) : ForwardIndex {

  /**
   * Holds the same AtomicInteger kept in indexVersions, so a bump through bumpForwardIndexVersion
   * is seen here at once.
   */
  @Volatile
  private var indexVersion = getForwardIndexVersion(hashIndexId)

  override fun close() {
    force()
  }

  override fun force() {
    flush()
  }

  /**
   * After the bump, every stored entry for this index carries an older version and get returns
   * null for it; flush errors are only logged.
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

  override fun put(fileId: Int, value: ByteArraySequence?) {
    // compute on the cache's map makes load-and-update atomic per file id; a null value removes
    // this index's entry.
    cachedMultiHashes.asMap().compute(fileId) { _, hashes -> (hashes ?: readMultiHashes(fileId)).setSerializedHash(hashIndexId.uniqueId, value, indexVersion.get()) }
  }

  override fun get(fileId: Int): ByteArraySequence? {
    return cachedMultiHashes.get(fileId) { readMultiHashes(fileId) }.getSerializedHash(hashIndexId.uniqueId, indexVersion.get())
  }

  companion object {
    private val log = logger<AttrBasedFileContentHashForwardIndex>()

    /**
     * Attribute version 1; changing it would make existing attribute data unreadable through this
     * attribute.
     */
    private val multiHashesAttr = FileAttribute("file.content.hash.forward.multi.index", 1, false)

    private val unsavedMultiHashes = ConcurrentHashMap<Int, MultiHashes>()

    val executor: ExecutorService = SequentialTaskExecutor.createSequentialApplicationPoolExecutor("Shared Index Hash Index Flushing Queue")

    private val cachedMultiHashes = Caffeine.newBuilder().maximumSize(128)
      .executor(executor)
      .removalListener(RemovalListener<Int, MultiHashes> { fileId, multiHashes, _ -> if (fileId != null && multiHashes != null) writeHashes(fileId, multiHashes) })
      .build<Int, MultiHashes>()

    /**
     * Clean maps skip the write, but the finally step still unregisters them; removal uses the
     * two-argument form so a newer holder put by readMultiHashes is left in place.
     */
    private fun writeHashes(fileId: Int, multiHashes: MultiHashes) {
      try {
        if (multiHashes.isDirty) {
          try {
            FSRecords.writeAttribute(fileId, multiHashesAttr)
              .use { stream ->
                MultiHashesExternalizer.save(stream, multiHashes)
              }
          }
          catch (e: Throwable) {
            log.error(e)
            // Rethrown after logging so the executor task fails, yet the entry is still removed
            // from unsavedMultiHashes.
            throw e
          }
        }
      }
      finally {
        unsavedMultiHashes.remove(fileId, multiHashes)
      }
    }

    /**
     * The result is always stored in unsavedMultiHashes, registering it until its removal-listener
     * write completes.
     */
    private fun readMultiHashes(fileId: Int): MultiHashes {
      return unsavedMultiHashes.compute(fileId) { _, oldUnsavedHashes ->
        if (oldUnsavedHashes == null) {
          readFromAttrs(fileId) ?: newMultiHashes()
        }
        else {
          // A pending unsaved holder means its write may not have reached the attribute yet, so
          // its map is reused instead of reading the attribute.
          oldUnsavedHashes.copy()
        }
      }!!
    }

    private fun newMultiHashes(): MultiHashes {
      // The synchronized wrapper lets MultiHashesExternalizer.save lock the map while put and get
      // run on other threads.
      return MultiHashes(Int2ObjectMaps.synchronize(Int2ObjectOpenHashMap<IndexData>()) as SynchronizedMap<IndexData>)
    }

    private fun readFromAttrs(fileId: Int): MultiHashes? {
      return FSRecords.readAttributeWithLock(fileId, multiHashesAttr)?.use { stream ->
        MultiHashesExternalizer.read(stream)
      }
    }

    private fun calculateForwardIndexVersion(hashIndexId: HashIndexKey): Int {
      // For example, an index count of 2 and a base of 5 give 7 plus the infrastructure version.
      return getCurrentReindexCount(hashIndexId) + SharedIndexInfrastructure.SHARED_INDEX_INFRASTRUCTURE_VERSION
    }

    @JvmStatic
    @Synchronized
    fun bumpForwardIndexVersion(hashIndexId: HashIndexKey) {
      // The file is updated first so a later recompute after disposeAllCaches yields the same
      // number.
      indexVersionFile.bumpVersion(hashIndexId)
      indexVersions.computeIfAbsent(hashIndexId) { AtomicInteger() }.set(calculateForwardIndexVersion(hashIndexId))
    }

    private fun getForwardIndexVersion(hashIndexId: HashIndexKey): AtomicInteger {
      return indexVersions.computeIfAbsent(hashIndexId) {
        AtomicInteger(calculateForwardIndexVersion(hashIndexId))
      }
    }

    private fun getCurrentReindexCount(hashIndexId: HashIndexKey): Int {
      // Absent keys read as 0, so a fresh file gives a count of 0.
      return indexVersionFile.getIndexVersion(hashIndexId) + indexVersionFile.getBaseVersion()
    }

    private val indexVersions = ConcurrentHashMap<HashIndexKey, AtomicInteger>()

    private val indexVersionFile = ReindexCountFile(SharedIndexChunkConfigurationImpl.getSharedIndexConfigurationRoot().resolve("forward.index.versions"))

    @JvmStatic
    fun disposeAllCaches() {
      // Clearing forces the next getForwardIndexVersion to recompute from the version file, for
      // instance after readVersions.
      indexVersions.clear()
      flush()
    }

    private fun flush() {
      cachedMultiHashes.invalidateAll() // removal listener is asynchronous, so we need to wait its executor below
      // The executor runs tasks in order, so once this empty task is done every removal-listener
      // write queued by invalidateAll has finished.
      val flusher = executor.submit(EmptyRunnable.getInstance())
      val maxWaits = 10
      // The range is inclusive, giving up to 11 one-minute waits.
      for (i in 0..maxWaits) {
        try {
          flusher.get(1, TimeUnit.MINUTES)
        }
        catch (e: TimeoutException) {
        }
        catch (e: RejectedExecutionException) {
        }
        if (flusher.isDone) break
      }
      if (!flusher.isDone && unsavedMultiHashes.isNotEmpty()) {
        log.error("Too long flush operation. Trying to flush manually...") // this shouldn't happen in practice
        // Writes what the executor has not yet handled; writeHashes removes each entry as it goes.
        unsavedMultiHashes.forEach(::writeHashes)
      }
      if (unsavedMultiHashes.isNotEmpty()) {
        // Anything still registered here was not written, for example after a write threw.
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
  }

  /**
   * Data-class equality lets setSerializedHash tell whether a put changed anything.
   */
  private data class IndexData(val version: Int, val hashId: Long) {
    object EXTERNALIZER : DataExternalizer<IndexData> {
      override fun save(output: DataOutput, value: IndexData) {
        DataInputOutputUtil.writeINT(output, value.version)
        DataInputOutputUtil.writeLONG(output, value.hashId)
      }

      override fun read(input: DataInput): IndexData {
        return IndexData(DataInputOutputUtil.readINT(input),
                         DataInputOutputUtil.readLONG(input))
      }
    }
  }

  private class MultiHashes(val hashes: SynchronizedMap<IndexData>) {
    @Volatile
    var isDirty: Boolean = false

    fun getSerializedHash(indexId: Int, forwardIndexVersion: Int): ByteArraySequence? {
      return hashes[indexId]?.let { hashData ->
        if (hashData.version != forwardIndexVersion) {
          return null
        }

        // The stored long is re-encoded with the hash-id descriptor into an 8-byte buffer.
        return AbstractForwardIndexAccessor.serializeKeyToByteSeq(hashData.hashId,
                                                                  FileContentHashIndexExtension.HASH_ID_DESCRIPTOR,
                                                                  8)
      }
    }

    fun setSerializedHash(indexId: Int, serializedHashId: ByteArraySequence?, forwardIndexVersion: Int): MultiHashes = apply {
      if (serializedHashId == null) {
        val oldData = hashes.remove(indexId)
        // Removing an absent entry leaves the flag clean, so no attribute write follows.
        if (!isDirty && oldData != null) {
          isDirty = true
        }
        return@apply
      }
      val hashId = AbstractForwardIndexAccessor.deserializeFromByteSeq(serializedHashId, FileContentHashIndexExtension.HASH_ID_DESCRIPTOR)
      val indexData = IndexData(forwardIndexVersion, hashId)
      val oldIndexData = hashes.put(indexId, indexData)
      // Putting the same version and hash again keeps the flag clean and avoids a write.
      if (!isDirty && oldIndexData != indexData) {
        isDirty = true
      }
    }

    /**
     * The new holder wraps the same map but starts with a clean dirty flag.
     */
    fun copy(): MultiHashes = MultiHashes(hashes)
  }

  private object MultiHashesExternalizer : DataExternalizer<MultiHashes> {
    override fun save(output: DataOutput, data: MultiHashes) {
      // Iterating a fastutil synchronized map's entry set is not guarded by the wrapper itself, so
      // the map is locked for the whole write.
      synchronized(data.hashes) {
        // Layout is a count followed by, per entry, the index id, the version and the hash id,
        // using DataInputOutputUtil's variable-length int and long encodings.
        DataInputOutputUtil.writeINT(output, data.hashes.size)
        for (entry in data.hashes.int2ObjectEntrySet()) {
          val (indexId, indexData) = entry.intKey to entry.value
          DataInputOutputUtil.writeINT(output, indexId)
          IndexData.EXTERNALIZER.save(output, indexData)
        }
      }
    }

    override fun read(input: DataInput): MultiHashes {
      val size = DataInputOutputUtil.readINT(input)
      val result = Int2ObjectOpenHashMap<IndexData>(size)
      repeat(size) {
        result.put(DataInputOutputUtil.readINT(input),
                   IndexData.EXTERNALIZER.read(input))
      }
      return MultiHashes(Int2ObjectMaps.synchronize(result) as SynchronizedMap<IndexData>)
    }
  }

  /**
   * Persists named integer counters as text lines of the form name:value; every accessor is
   * synchronized on the instance.
   */
  private class ReindexCountFile(private val file: Path) {

    private var idToVersion: Object2IntMap<String> = readFile(file)

    @Synchronized fun readVersions() {
      idToVersion = readFile(file)
    }

    @Synchronized fun getBaseVersion(): Int {
      return idToVersion.getInt(baseVersionPropertyName)
    }

    @Synchronized fun getIndexVersion(key: HashIndexKey): Int {
      return idToVersion.getInt(versionPropertyName(key))
    }

    @Synchronized fun bumpBaseVersion() {
      // toShort keeps only the low 16 bits, so the base lies in -32768..32767 and differs from the
      // previous one unless two bumps are a multiple of 65536 ms apart.
      idToVersion.put(baseVersionPropertyName, System.currentTimeMillis().toShort().toInt())
      writeFile(file, idToVersion)
    }

    @Synchronized fun bumpVersion(key: HashIndexKey) {
      // An absent key becomes 1, otherwise it is incremented; addExact throws ArithmeticException
      // on overflow.
      idToVersion.mergeInt(versionPropertyName(key), 1, Math::addExact)
      writeFile(file, idToVersion)
    }

    companion object {
      private val baseVersionPropertyName: String = "shared.index.file.content.hash.forward.index.base"
      private fun versionPropertyName(hashIndexId: HashIndexKey): String {
        return "shared.index.file.content.hash.forward.index.$hashIndexId"
      }

      private fun readFile(file: Path): Object2IntMap<String> {
        if (!file.exists()) return setupNewFile(file)
        return try {
          val versions = Object2IntOpenHashMap<String>()
          for (line in Files.readAllLines(file, Charsets.UTF_8)) {
            // Splitting on the last colon keeps names that themselves contain colons intact.
            val name = line.substringBeforeLast(":")
            val version = line.substringAfterLast(":").toInt()
            versions.put(name, version)
          }
          versions
        } catch (e: IOException) {
          // An unreadable file is replaced by an empty one, so all counters fall back to 0.
          setupNewFile(file)
        }
      }

      private fun setupNewFile(file: Path): Object2IntMap<String> {
        val versions = Object2IntOpenHashMap<String>()
        writeFile(file, versions)
        return versions
      }

      private fun writeFile(file: Path, versions: Object2IntMap<String>) {
        Files.createDirectories(file.parent)

        val lines = Object2IntMaps.fastIterable(versions).map { entry ->
          "${entry.key}:${entry.intValue}"
        }
        // Files.write truncates the file and rewrites every line.
        Files.write(file, lines, Charsets.UTF_8)
      }
    }
  }
}
