package com.intellij.indexing.shared.generate

import com.intellij.indexing.shared.generator.diagnostic.IndexExportStatistics
import com.intellij.indexing.shared.platform.impl.layout.FileBasedSharedIndexLocation
import com.intellij.util.indexing.FileBasedIndexExtension
import com.intellij.util.indexing.FileContentImpl
import com.intellij.util.indexing.ID
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.file.Files
import java.util.Arrays
import java.util.concurrent.ConcurrentHashMap

/**
 * Builds one file-based index of a shared index chunk: the entries of each internal hash id, written
 * into the index's [FileBasedSharedIndexLocation] (see its format).
 */
class HashBasedIndexGenerator<K, V>(private val extension: FileBasedIndexExtension<K, V>,
                                    private val location: FileBasedSharedIndexLocation<K, V>) {
  private val entriesByHashId = ConcurrentHashMap<Int, Map<K, V>>()

  val indexId: ID<K, V>
    get() = extension.name

  /** Maps the content with the index's indexer, if the index takes the file; files of one hash id share entries. */
  fun indexFile(hashId: Int, content: FileContentImpl) {
    if (!extension.inputFilter.acceptInput(content.file)) return
    entriesByHashId[hashId] = extension.indexer.map(content)
  }

  /** Writes the index and records its figures in [statistics]. */
  fun write(statistics: IndexExportStatistics) {
    Files.createDirectories(location.indexRoot)
    DataOutputStream(Files.newOutputStream(location.forwardIndexFile).buffered()).use { out ->
      for (hashId in entriesByHashId.keys.sorted()) {
        val entries = entriesByHashId.getValue(hashId).entries.map { serialize(it.key, it.value) }.sortedWith { a, b -> Arrays.compare(a.first, b.first) }
        out.writeInt(hashId)
        out.writeInt(entries.size)
        entries.forEach { (key, value) -> out.write(key); out.write(value) }
      }
    }
    statistics.fbIndexToNumberOfIndexedFiles[indexId] = entriesByHashId.size
    statistics.fbIndexToDirectorySize[indexId] = Files.size(location.forwardIndexFile)
    if (entriesByHashId.values.all { it.isEmpty() }) statistics.emptyFbiIndexes.add(indexId)
  }

  private fun serialize(key: K, value: V): Pair<ByteArray, ByteArray> {
    val keyBytes = ByteArrayOutputStream().also { extension.keyDescriptor.save(DataOutputStream(it), key) }.toByteArray()
    val valueBytes = ByteArrayOutputStream().also { extension.valueExternalizer.save(DataOutputStream(it), value) }.toByteArray()
    return keyBytes to valueBytes
  }
}
