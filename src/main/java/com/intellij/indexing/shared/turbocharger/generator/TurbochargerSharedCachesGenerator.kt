/*
 * Generates paired index and VFS shared caches for a project by opening it, letting indexing
 * settle, closing it and exporting the result. executeCommand wraps generateSharedIndex and
 * deletes the temporary directory even if generation throws. generateSharedIndex runs its steps in
 * a fixed order: build the configuration, reset statistics, wait for index initialization, open
 * the project, refresh its roots, wait for stable smart mode, close the project, then export and
 * record timings and size. setupProperties turns off use of shared indexes that were built
 * earlier.
 */
package com.intellij.indexing.shared.turbocharger.generator

import com.intellij.find.ngrams.TrigramIndex
import com.intellij.ide.actions.SynchronizeCurrentFileAction
import com.intellij.indexing.shared.generator.DumpSharedIndexCommand
import com.intellij.indexing.shared.generator.IndexesExporterResult
import com.intellij.indexing.shared.generator.diagnostic.IndexExportStatisticsDumper
import com.intellij.indexing.shared.turbocharger.TurbochargedSharedIndexes
import com.intellij.indexing.shared.util.getFileOrDirectorySize
import com.intellij.openapi.application.readActionBlocking
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.platform.util.ArgsParser
import com.intellij.psi.search.FileTypeIndex
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.stubs.StubUpdatingIndex
import com.intellij.util.indexing.FileBasedIndex
import com.intellij.util.indexing.FileBasedIndexImpl
import com.intellij.util.io.delete
import com.intellij.warmup.util.ConsoleLog
import com.intellij.warmup.util.importOrOpenProjectAsync
import com.intellij.warmup.waitIndexInitialization
import com.intellij.warmup.waitUntilProgressTasksAreFinishedOrFail
import java.time.Duration
import java.time.Instant

// Produces paired index+vfs shared caches for a project.
class TurbochargerSharedCachesGenerator : DumpSharedIndexCommand<TurbochargerDumpProjectArgs> {
  override val commandName: String
    get() = "turbocharged-project"

  override val commandDescription: String
    get() = "Generates shared (index+vfs) for a project"

  override fun parseArgs(parser: ArgsParser): TurbochargerDumpProjectArgs = TurbochargerDumpProjectArgs(parser)

  /**
   * Returning false leaves regular indexing enabled, so the opened project is indexed in this
   * process before the caches are exported.
   */
  override fun disableUsualIndexing(): Boolean = false

  override suspend fun executeCommand(args: TurbochargerDumpProjectArgs, indicator: ProgressIndicator) {
    try {
      generateSharedIndex(args, indicator)
    }
    finally {
      // Runs in finally, so the temporary directory is removed on both success and failure.
      args.tempDir.delete(recursively = true)
    }
  }

  override fun setupProperties() {
    // Avoid any access to shared indexes already built
    System.setProperty("intellij.disable.shared.indexes", "true")
  }

  private suspend fun generateSharedIndex(args: TurbochargerDumpProjectArgs, indicator: ProgressIndicator): IndexesExporterResult {
    // Taken before any setup, so indexingTimeMs spans opening and indexing up to the close, while
    // totalTimeMs also includes the export step.
    val startTime = Instant.now()
    val config = TurbochargedSharedCachesGeneratorConfiguration.create(args)
    beforeTurbochargedProjectOpened(config)
    // Reset before the project opens, so the dumped statistics cover only this run.
    GeneratorStatisticsService.getInstance().reset()

    waitIndexInitialization()

    val project = importOrOpenProjectAsync(args)
    // Captured while the project is open; its name later labels the statistics dump.
    val chunk = TurbochargedSharedIndexes.createChunkInfo(project)

    // Refreshing first lets disk changes reach the VFS before the indexes are checked for being up
    // to date.
    forceRefreshRoots(project)
    ensureIndexesAreReady(project)

    try {
      ConsoleLog.info("Waiting for stable smart mode...")
      waitUntilProgressTasksAreFinishedOrFail()
      // Checked again because background tasks that just finished may have queued further file
      // changes.
      ensureIndexesAreReady(project)
    } catch (e: Throwable) {
      // The project is closed before rethrowing so a failed run does not leave it open.
      ProjectManagerEx.getInstanceEx().forceCloseProjectAsync(project)
      throw e
    }

    ProjectManagerEx.getInstanceEx().forceCloseProjectAsync(project)
    val exportStatistics = GeneratorStatisticsService.getInstance().dumpCollectedStatistics()
    exportStatistics.indexingTimeMs.set(Duration.between(startTime, Instant.now()).toMillis())
    return afterTurbochargedProjectClosed(chunk, config, exportStatistics.toGenerationStatistics(), indicator).also {
      exportStatistics.totalTimeMs.set(Duration.between(startTime, Instant.now()).toMillis())
      // Size is measured on the exported index path, after afterTurbochargedProjectClosed has
      // written it.
      exportStatistics.indexSizeBytes.set(getFileOrDirectorySize(it.files.indexPath))
      IndexExportStatisticsDumper.dumpStatistics(chunk.name, exportStatistics)
    }
  }

  /**
   * Brings the file type, trigram and stub indexes up to date over the whole project inside a read
   * action. The assert then checks that no changed files are still waiting to be indexed, and it
   * only runs when JVM assertions are enabled.
   */
  private suspend fun ensureIndexesAreReady(project: Project) =
    readActionBlocking {
      val fileBasedIndex = FileBasedIndex.getInstance()
      fileBasedIndex.ensureUpToDate(FileTypeIndex.NAME, project, GlobalSearchScope.everythingScope(project))
      fileBasedIndex.ensureUpToDate(TrigramIndex.INDEX_ID, project, GlobalSearchScope.everythingScope(project))
      fileBasedIndex.ensureUpToDate(StubUpdatingIndex.INDEX_ID, project, GlobalSearchScope.everythingScope(project))
      assert((fileBasedIndex as FileBasedIndexImpl).changedFilesCollector.allFilesToUpdate.isEmpty())
    }

  /**
   * Collects root URLs from every indexable files provider and refreshes each one in the VFS. URLs
   * that do not resolve are dropped by mapNotNull, and the rest are synchronized for the project.
   */
  private fun forceRefreshRoots(project: Project) {
    val fileBasedIndex = FileBasedIndex.getInstance() as FileBasedIndexImpl
    val indexableFilesProviders = fileBasedIndex.getIndexableFilesProviders(project)
    val rootUrls = indexableFilesProviders.flatMap { it.getRootUrls(project) }
    // refresh the roots in VFS before synchronizing them
    val rootPaths = rootUrls.mapNotNull { VirtualFileManager.getInstance().refreshAndFindFileByUrl(it) }
    SynchronizeCurrentFileAction.synchronizeFiles(rootPaths, project, false)
  }
}
