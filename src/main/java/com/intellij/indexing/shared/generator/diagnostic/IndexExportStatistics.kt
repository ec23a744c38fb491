/*
 * Gathers the figures of one index export in atomic counters and concurrent maps and sets, so
 * several threads can add to them without a common lock. toGenerationStatistics starts a fresh
 * instance from the current figures. Every counter and collection is copied, so later changes to
 * either instance do not show in the other.
 */
package com.intellij.indexing.shared.generator.diagnostic

import com.intellij.openapi.fileTypes.FileType
import com.intellij.util.indexing.ID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Figures of one export, dumped as JSON by [IndexExportStatisticsDumper].
 */
class IndexExportStatistics {
  val indexingTimeMs = AtomicLong()
  val totalTimeMs = AtomicLong()
  val indexSizeBytes = AtomicLong()
  val totalSizeOfIndexedFiles = AtomicLong()
  val totalNumberOfIndexedFiles = AtomicInteger()
  val fileTypeToNumberOfIndexedFiles: ConcurrentMap<FileType, Int> = ConcurrentHashMap()
  val fbIndexToDirectorySize: MutableMap<ID<*, *>, Long> = ConcurrentHashMap()
  val stubIndexToDirectorySize: MutableMap<ID<*, *>, Long> = ConcurrentHashMap()
  val fbIndexToNumberOfIndexedFiles: MutableMap<ID<*, *>, Int> = ConcurrentHashMap()
  val stubIndexToNumberOfIndexedFiles: MutableMap<ID<*, *>, Int> = ConcurrentHashMap()
  val emptyFbiIndexes: MutableSet<ID<*, *>> = ConcurrentHashMap.newKeySet()
  val emptyStubIndexes: MutableSet<ID<*, *>> = ConcurrentHashMap.newKeySet()

  /** A copy of the figures so far, which the export of one generation goes on with. */
  fun toGenerationStatistics(): IndexExportStatistics = IndexExportStatistics().also {
    // Values are copied into the new counters; sharing the AtomicLong objects would tie the two
    // instances together.
    it.indexingTimeMs.set(indexingTimeMs.get())
    it.totalTimeMs.set(totalTimeMs.get())
    it.indexSizeBytes.set(indexSizeBytes.get())
    it.totalSizeOfIndexedFiles.set(totalSizeOfIndexedFiles.get())
    it.totalNumberOfIndexedFiles.set(totalNumberOfIndexedFiles.get())
    // putAll and addAll fill the new instance's own collections; only the keys and values are
    // shared.
    it.fileTypeToNumberOfIndexedFiles.putAll(fileTypeToNumberOfIndexedFiles)
    it.fbIndexToDirectorySize.putAll(fbIndexToDirectorySize)
    it.stubIndexToDirectorySize.putAll(stubIndexToDirectorySize)
    it.fbIndexToNumberOfIndexedFiles.putAll(fbIndexToNumberOfIndexedFiles)
    it.stubIndexToNumberOfIndexedFiles.putAll(stubIndexToNumberOfIndexedFiles)
    it.emptyFbiIndexes.addAll(emptyFbiIndexes)
    it.emptyStubIndexes.addAll(emptyStubIndexes)
  }
}
