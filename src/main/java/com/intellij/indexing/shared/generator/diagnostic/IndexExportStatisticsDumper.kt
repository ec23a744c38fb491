/*
 * Reports statistics gathered while exporting shared indexes in two forms: a readable text block
 * written to the log, and a JSON serialization of the whole statistics object written to a
 * timestamped file in the indexing diagnostic directory. dumpStatistics is the entry point. It
 * logs the text first and only then writes the file, so the log entry appears even when writing
 * fails. StringBuilder extension helpers build the text one section at a time, mostly listing
 * entries from largest value to smallest.
 */
package com.intellij.indexing.shared.generator.diagnostic

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.util.text.StringUtil
import com.intellij.util.indexing.ID
import com.intellij.util.indexing.diagnostic.IndexDiagnosticDumperUtils
import java.nio.file.Files
import java.time.LocalDateTime
import kotlin.io.path.writeText

object IndexExportStatisticsDumper {
  private val LOG = logger<IndexExportStatisticsDumper>()
  private val jacksonMapper = jacksonObjectMapper()

  fun dumpStatistics(chunkName: String, exportStatistics: IndexExportStatistics) {
    LOG.info("Statistics for $chunkName\n${getPresentableStatistics(exportStatistics)}")
    try {
      // The timestamp in the file name gives each call its own file instead of overwriting earlier
      // dumps.
      val formattedCurrentDateTime =
        IndexDiagnosticDumperUtils.getDiagnosticTimestampFormat().format(LocalDateTime.now())
      val dumpPath = IndexDiagnosticDumperUtils.getIndexingDiagnosticDir()
        .resolve("shared-indexes-export-stats-${formattedCurrentDateTime}.json")
      // The parent is null only for a root path, and createDirectories does nothing when the
      // directories already exist.
      dumpPath.parent?.let { Files.createDirectories(it) }
      val jsonDumpText = jacksonMapper.writeValueAsString(exportStatistics)
      dumpPath.writeText(jsonDumpText)
    }
    catch (e: Exception) {
      // Any exception from timestamp formatting, serialization or writing stops here, so a failed
      // dump does not abort the caller's export.
      LOG.error("Failed to dump exporter statistics", e)
    }
  }

  private fun getPresentableStatistics(exportStatistics: IndexExportStatistics): String {
    return buildString {
      appendln("Shared index generation statistics")
      appendln("Indexing time ${StringUtil.formatDuration(exportStatistics.indexingTimeMs.get())}")
      appendln("Total time ${StringUtil.formatDuration(exportStatistics.totalTimeMs.get())}")
      appendln("Index size ${StringUtil.formatFileSize(exportStatistics.indexSizeBytes.get())}")
      appendln("Total number of indexed files: ${exportStatistics.totalNumberOfIndexedFiles}")
      appendln("Total size of indexed files: ${StringUtil.formatFileSize(exportStatistics.totalSizeOfIndexedFiles.get())}")
      appendln()
      appendln("Per file type statistics")
      appendPerFileTypeStatistics(exportStatistics)
      appendln()
      appendln("Per index directories sizes statistics")
      appendPerIndexDirectorySizesStatistics(exportStatistics)
      appendln()
      appendln("Per index data statistics")
      appendPerIndexStatistics(exportStatistics)
      appendln()
    }
  }

  private fun StringBuilder.appendPerIndexDirectorySizesStatistics(exportStatistics: IndexExportStatistics) {
    appendln("Sizes of file based indexes: ")
    // Keys are mapped to their names so the generic appendKeyValues can take a Map<String, V>.
    val fbData = exportStatistics.fbIndexToDirectorySize.mapKeys { it.key.name }
    appendKeyValues(fbData, StringUtil::formatFileSize)
    appendln()
    appendln("Sizes of stub indexes: ")
    val stubData = exportStatistics.stubIndexToDirectorySize.mapKeys { it.key.name }
    appendKeyValues(stubData, StringUtil::formatFileSize)
  }

  private fun StringBuilder.appendPerFileTypeStatistics(exportStatistics: IndexExportStatistics) {
    val data = exportStatistics.fileTypeToNumberOfIndexedFiles.mapKeys { it.key.name }
    appendKeyValues(data)
  }

  /**
   * Entries are sorted by value, largest first. sortedByDescending is stable, so ties keep the
   * map's iteration order. For example, {a: 3, b: 10} prints b before a. By default the value is
   * rendered with toString.
   */
  private fun <V : Comparable<V>> StringBuilder.appendKeyValues(data: Map<String, V>,
                                                                valueToString: (V) -> String = { it.toString() }) {
    data
      .entries
      .sortedByDescending { it.value  }
      .forEach { (key, value) ->
        appendln("    $key: ${valueToString(value)}")
      }
  }

  private fun StringBuilder.appendPerIndexStatistics(exportStatistics: IndexExportStatistics) {
    appendln("File based indices (${exportStatistics.fbIndexToNumberOfIndexedFiles.size}): ")
    // Before reversal the order is ascending file count, then non-empty before empty (false <
    // true). Reversing gives the largest count first and, among equal counts, empty indexes first:
    // A(5, empty), B(5), C(7) becomes C, A, B. Both sections share this comparator.
    val comparator = compareBy(Map.Entry<*, Int>::value)
      .thenBy { exportStatistics.isEmptyIndex(it.key as ID<*, *>) }
      .reversed()
    exportStatistics.fbIndexToNumberOfIndexedFiles.entries.sortedWith(comparator).forEach { (indexId, filesNumber) ->
      appendIndexStatistics(indexId, filesNumber, exportStatistics.isEmptyIndex(indexId))
    }
    appendln()
    appendln("Stub indices (${exportStatistics.stubIndexToNumberOfIndexedFiles.size}): ")
    exportStatistics.stubIndexToNumberOfIndexedFiles.entries.sortedWith(comparator).forEach { (indexId, filesNumber) ->
      appendIndexStatistics(indexId, filesNumber, exportStatistics.isEmptyIndex(indexId))
    }
    appendln()
  }

  /**
   * Writes one indented line, for example "Generator for X indexed 12 files (empty indexed data)".
   */
  private fun StringBuilder.appendIndexStatistics(indexId: ID<*, *>, numberOfIndexedFiles: Int, isEmptyData: Boolean) {
    append("    ")
      .append("Generator for ")
      .append(indexId).append(" indexed ")
      .append(numberOfIndexedFiles).append(" files")
      .also { if (isEmptyData) append(" (empty indexed data)") }
      .appendln()
  }

  /**
   * An ID counts as empty if it appears in either set, whichever section prints it.
   */
  private fun IndexExportStatistics.isEmptyIndex(indexId: ID<*, *>) = indexId in emptyFbiIndexes || indexId in emptyStubIndexes
}
