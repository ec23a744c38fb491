/*
 * Hooks turbocharged shared-cache generation into the Qodana workflow, guarded by a registry flag
 * checked in every hook. For each QodanaConfig, beforeProjectOpened builds a generator
 * configuration and resets statistics, and beforeLaunch records chunk info for the opened project.
 * afterProjectClosed then consumes both stored entries, hands them with the dumped statistics to
 * the generator, and deletes the temp directory. The hooks must run in that order for the same
 * config, because the closing hook removes both entries with non-null assertions.
 */
package com.intellij.indexing.shared.turbocharger.qodana

import com.intellij.indexing.shared.download.SharedIndexCompression
import com.intellij.indexing.shared.generator.IndexChunkInfo
import com.intellij.indexing.shared.turbocharger.TurbochargedSharedIndexes
import com.intellij.indexing.shared.turbocharger.generator.GeneratorStatisticsService
import com.intellij.indexing.shared.turbocharger.generator.TurbochargedSharedCachesGeneratorConfiguration
import com.intellij.indexing.shared.turbocharger.generator.afterTurbochargedProjectClosed
import com.intellij.indexing.shared.turbocharger.generator.beforeTurbochargedProjectOpened
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.io.createDirectories
import com.intellij.util.io.delete
import com.intellij.warmup.util.withLoggingProgresses
import org.jetbrains.qodana.staticAnalysis.inspections.config.QodanaConfig
import org.jetbrains.qodana.staticAnalysis.inspections.runner.QodanaRunContext
import org.jetbrains.qodana.staticAnalysis.workflow.QodanaWorkflowExtension
import kotlin.io.path.createTempDirectory

class TurbochargedQodanaWorkflowExtension : QodanaWorkflowExtension {

  /**
   * Both maps are keyed by the config object and hold an entry only between the opening and
   * closing hooks, which remove it.
   */
  private val configurations = HashMap<QodanaConfig, TurbochargedSharedCachesGeneratorConfiguration>()
  private val chunks = HashMap<QodanaConfig, IndexChunkInfo>()

  override suspend fun beforeProjectOpened(config: QodanaConfig) {
    if (!isEnabled()) return
    // Caches are written under outPath/shared-caches with XZ compression, and a fresh temp
    // directory is created under outPath, which is itself created first if absent.
    val configuration = TurbochargedSharedCachesGeneratorConfiguration(
      TurbochargedSharedIndexes.projectId(),
      null,
      config.projectPath,
      config.outPath.resolve("shared-caches").createDirectories(),
      createTempDirectory(config.outPath.createDirectories()),
      SharedIndexCompression.XZ,
      true
    )
    configurations[config] = configuration
    beforeTurbochargedProjectOpened(configuration)
    GeneratorStatisticsService.getInstance().reset()
  }

  override suspend fun beforeLaunch(context: QodanaRunContext) {
    if (!isEnabled()) return
    chunks[context.config] = TurbochargedSharedIndexes.createChunkInfo(context.project)
  }

  override suspend fun afterProjectClosed(config: QodanaConfig) {
    if (!isEnabled()) return
    val turbochargedConfig = configurations.remove(config)!!
    try {
      val generationStatistics = GeneratorStatisticsService.getInstance().dumpCollectedStatistics().toGenerationStatistics()
      withLoggingProgresses { indicator: ProgressIndicator ->
        afterTurbochargedProjectClosed(chunks.remove(config)!!, turbochargedConfig, generationStatistics, indicator)
      }
    }
    finally {
      // Runs even when generation throws, so the temp directory created in beforeProjectOpened is
      // always removed.
      turbochargedConfig.tempDir.delete()
    }
  }
}

/**
 * Turbocharged caches are made around a Qodana run when the registry key
 * `shared.indexes.turbocharged.qodana` is on.
 */
private fun isEnabled(): Boolean = Registry.`is`("shared.indexes.turbocharged.qodana")
