package com.intellij.indexing.shared.turbocharger.generator

import com.intellij.indexing.shared.generator.IndexChunk
import com.intellij.indexing.shared.generator.IndexesExporter
import com.intellij.indexing.shared.generator.IndexesExporterResult
import com.intellij.indexing.shared.generator.diagnostic.IndexExportStatistics
import com.intellij.indexing.shared.metadata.SharedIndexMetadataInfo
import com.intellij.indexing.shared.platform.api.SharedIndexInfrastructureVersion
import com.intellij.indexing.shared.turbocharger.IsolatedCachePaths
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.io.FileUtil
import com.intellij.warmup.util.ConsoleLog
import java.nio.file.Files

/**
 * The IDE's own caches that turbocharged shared caches hold: the indexes and the VFS caches of the
 * system directory, laid out as in [IsolatedCachePaths].
 */
private fun ideCachePaths(): IsolatedCachePaths = IsolatedCachePaths.forBarePath(PathManager.getSystemDir())

/**
 * Prepares a generation: the output and temp directories are made, and the IDE's index and VFS caches
 * are emptied, so that once the project is indexed they hold its data only.
 */
fun beforeTurbochargedProjectOpened(config: TurbochargedSharedCachesGeneratorConfiguration) {
  Files.createDirectories(config.outputDir)
  Files.createDirectories(config.tempDir)
  val caches = ideCachePaths()
  for (dir in listOf(caches.indexPath, caches.vfsPath)) {
    FileUtil.delete(dir)
    Files.createDirectories(dir)
  }
}

/**
 * Packs the IDE's index and VFS caches, left by the closed project, with their `metadata.json` into
 * `<name>.ijx` (the caches a [com.intellij.indexing.shared.turbocharger.SharedCachesRequest] copies into
 * the isolated cache paths), and writes it to the output directory with the configured compression, next
 * to `<name>.metadata.json` and `<name>.sha256`.
 */
fun afterTurbochargedProjectClosed(chunk: IndexChunk,
                                   config: TurbochargedSharedCachesGeneratorConfiguration,
                                   generationStatistics: IndexExportStatistics,
                                   indicator: ProgressIndicator): IndexesExporterResult {
  indicator.text = "Packing the caches of ${chunk.name}"
  val chunkRoot = IsolatedCachePaths.forBarePath(config.tempDir.resolve("chunk-${chunk.name}"))
  FileUtil.delete(chunkRoot.dataPath)
  val caches = ideCachePaths()
  FileUtil.copyDir(caches.indexPath.toFile(), chunkRoot.indexPath.toFile())
  FileUtil.copyDir(caches.vfsPath.toFile(), chunkRoot.vfsPath.toFile())

  val info = SharedIndexMetadataInfo(projectId = config.projectId, projectVcsCommitId = config.vcsCommitId)
  val files = IndexesExporter.writeChunkFiles(chunk, chunkRoot.dataPath, SharedIndexInfrastructureVersion.getIdeVersion(), info,
                                              config.tempDir, config.outputDir, config.compression, config.addHashToOutputNames)

  generationStatistics.indexSizeBytes.set(Files.size(files.indexPath))
  ConsoleLog.info("Turbocharged caches of ${chunk.name} are written to ${files.indexPath}")
  return IndexesExporterResult(files, generationStatistics)
}
