package com.intellij.indexing.shared.platform.impl

import com.intellij.openapi.vfs.newvfs.ManagingFS
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.Processor
import com.intellij.util.indexing.ID
import com.intellij.util.indexing.IdFilter
import com.intellij.util.indexing.ValueContainer
import com.intellij.util.indexing.impl.forward.AbstractForwardIndexAccessor
import com.intellij.util.io.KeyDescriptor
import java.io.DataInput
import java.io.DataOutput
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Names one [FileContentHashIndex] in the records of [AttrBasedFileContentHashForwardIndex]: [uniqueId] keys its
 * entries, [name] (the index name) its version.
 */
class HashIndexKey(val name: String, val uniqueId: Int) {
  override fun toString(): String = name
}

/**
 * Hash ids: the int id of an attached chunk in the high half, the chunk's internal hash id in the low half.
 */
object FileContentHashIndexExtension {
  const val NULL_HASH_ID: Long = 0

  @JvmField
  val HASH_ID_DESCRIPTOR: KeyDescriptor<Long> = object : KeyDescriptor<Long> {
    override fun save(out: DataOutput, value: Long) = out.writeLong(value)

    override fun read(input: DataInput): Long = input.readLong()
  }

  @JvmStatic
  fun getHashId(chunkId: Int, internalHashId: Int): Long = (chunkId.toLong() shl 32) or (internalHashId.toLong() and 0xFFFFFFFFL)

  @JvmStatic
  fun getChunkId(hashId: Long): Int = (hashId ushr 32).toInt()
}

/**
 * The files of one index whose data came from an attached shared index chunk: file id to hash id (kept in
 * [AttrBasedFileContentHashForwardIndex]) and back.
 */
class FileContentHashIndex private constructor(key: HashIndexKey) {
  private val forwardIndex = AttrBasedFileContentHashForwardIndex(key)
  private val filesByHashId = ConcurrentHashMap<Long, MutableSet<Int>>()

  /** Records that the data of file [fileId] comes with [hashId]. */
  fun update(fileId: Int, hashId: Long) {
    val oldHashId = getHashId(fileId)
    if (oldHashId != FileContentHashIndexExtension.NULL_HASH_ID) filesByHashId[oldHashId]?.remove(fileId)
    forwardIndex.put(fileId, AbstractForwardIndexAccessor.serializeKeyToByteSeq(hashId, FileContentHashIndexExtension.HASH_ID_DESCRIPTOR, 8))
    filesByHashId.computeIfAbsent(hashId) { ConcurrentHashMap.newKeySet() }.add(fileId)
  }

  /** The hash id of the file, or [FileContentHashIndexExtension.NULL_HASH_ID]. */
  fun getHashId(fileId: Int): Long =
    forwardIndex.get(fileId)?.let { AbstractForwardIndexAccessor.deserializeFromByteSeq(it, FileContentHashIndexExtension.HASH_ID_DESCRIPTOR) }
    ?: FileContentHashIndexExtension.NULL_HASH_ID

  /** The files with [hashId]. */
  fun getData(hashId: Long): ValueContainer<Void?> {
    val files = filesByHashId[hashId].orEmpty().toList()
    return object : ValueContainer<Void?>() {
      override fun forEach(action: ContainerAction<in Void?>): Boolean = files.all { action.perform(it, null) }
    }
  }

  /** Passes [processor] each hash id that a file in [scope] (and in [idFilter]) has; false when the processor stopped. */
  fun processAllKeys(processor: Processor<in Long>, scope: GlobalSearchScope, idFilter: IdFilter?): Boolean {
    for ((hashId, files) in filesByHashId) {
      val inScope = files.any { fileId ->
        (idFilter == null || idFilter.containsFileId(fileId)) && ManagingFS.getInstance().findFileById(fileId)?.let { scope.contains(it) } == true
      }
      if (inScope && !processor.process(hashId)) return false
    }
    return true
  }

  companion object {
    private val indexes = ConcurrentHashMap<ID<*, *>, FileContentHashIndex>()
    private val nextId = AtomicInteger()

    @JvmStatic
    fun <T> getFileContentHashIndex(indexId: ID<*, *>): FileContentHashIndex =
      indexes.computeIfAbsent(indexId) { FileContentHashIndex(HashIndexKey(it.name, nextId.incrementAndGet())) }
  }
}
