package com.intellij.indexing.shared.turbocharger.generator

import com.intellij.indexing.shared.generator.diagnostic.IndexExportStatistics
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.util.indexing.diagnostic.ProjectDumbIndexingHistory
import com.intellij.util.indexing.diagnostic.ProjectIndexingActivityHistoryListener
import java.util.concurrent.TimeUnit

/**
 * The statistics of the indexing that turbocharged caches are made of, collected from the IDE's indexing
 * runs since the last [reset].
 */
@Service
class GeneratorStatisticsService {
  @Volatile
  private var statistics = IndexExportStatistics()

  fun reset() {
    statistics = IndexExportStatistics()
  }

  fun dumpCollectedStatistics(): IndexExportStatistics = statistics

  /** Adds each finished indexing run of a project to the collected statistics. */
  internal class IndexingListener : ProjectIndexingActivityHistoryListener {
    override fun onFinishedDumbIndexing(history: ProjectDumbIndexingHistory) {
      val statistics = getInstance().statistics
      statistics.totalNumberOfIndexedFiles.addAndGet(history.providerStatistics.sumOf { it.totalNumberOfIndexedFiles })
      statistics.indexingTimeMs.addAndGet(TimeUnit.NANOSECONDS.toMillis(history.times.totalUpdatingTime))
    }
  }

  companion object {
    fun getInstance(): GeneratorStatisticsService = service()
  }
}
