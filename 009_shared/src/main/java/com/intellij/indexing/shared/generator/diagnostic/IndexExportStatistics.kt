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
}
