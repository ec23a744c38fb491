// Stand-in for the IDE platform's project indexing. Once the indexing may start (every
// dumbServiceInitializationCondition returned, no background task runs), scanning visits the files of the
// project's indexable sets: an index that an infrastructure extension (e.g. shared indexes) supplies for a file is
// done, the rest are left for dumb indexing, which maps each file's content with those indexes and writes their
// data (FileBasedIndexImpl.flushIndexes). Each stage is
// told to ProjectIndexingActivityHistoryListener and written by IndexDiagnosticDumper.
package com.intellij.util.indexing

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.DumbServiceInitializationCondition
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.indexing.diagnostic.DumbIndexingTimes
import com.intellij.util.indexing.diagnostic.IndexDiagnosticDumper
import com.intellij.util.indexing.diagnostic.JsonFileProviderIndexStatistics
import com.intellij.util.indexing.diagnostic.JsonScanningStatistics
import com.intellij.util.indexing.diagnostic.ProjectDumbIndexingHistory
import com.intellij.util.indexing.diagnostic.ProjectIndexingActivityHistoryListener
import com.intellij.util.indexing.diagnostic.ProjectScanningHistory
import com.intellij.util.indexing.diagnostic.ScanningTimes

object UnindexedFilesIndexer {
  private val LOG = Logger.getInstance(UnindexedFilesIndexer::class.java)
  private val initializationConditions = ExtensionPointName<DumbServiceInitializationCondition>("com.intellij.dumbServiceInitializationCondition")

  /**
   * The scanning and the indexing both run at once on the calling thread, and the call returns
   * when both are done; the platform queues them as background tasks that can be cancelled.
   */
  fun indexProject(project: Project) {
    initializationConditions.extensionList.forEach { it.waitForInitialization() }
    ProgressManager.getInstance().waitForBackgroundTasks()

    val extensions = FileBasedIndexExtension.EXTENSION_POINT_NAME.extensionList
    val processors = FileBasedIndexInfrastructureExtension.EP_NAME.extensionList.mapNotNull { it.createFileIndexingStatusProcessor(project) }
    val publisher = ApplicationManager.getApplication().messageBus.syncPublisher(ProjectIndexingActivityHistoryListener.TOPIC)

    val scanningStart = System.nanoTime()
    val toIndex = LinkedHashMap<String, List<Pair<VirtualFile, List<FileBasedIndexExtension<*, *>>>>>()
    val scanningStatistics = ArrayList<JsonScanningStatistics>()
    for (provider in (FileBasedIndex.getInstance() as FileBasedIndexEx).getIndexableFilesProviders(project)) {
      val files = ArrayList<Pair<VirtualFile, List<FileBasedIndexExtension<*, *>>>>()
      var fullyIndexedByExtensions = 0
      provider.iterateFiles(project, { file ->
        val fileId = FileBasedIndex.getFileId(file)
        val indexedFile = IndexedFileImpl(file, project)
        val applicable = extensions.filter { it.inputFilter.acceptInput(file) }
        val left = applicable.filterNot { extension ->
          processors.any { it.tryIndexFileWithoutContent(indexedFile, fileId, extension.name) }
            .also { supplied -> if (supplied) IndexingStamp.setFileIndexedStateCurrent(fileId, extension.name) }
        }
        if (left.isNotEmpty()) files.add(file to left) else if (applicable.isNotEmpty()) fullyIndexedByExtensions++
        true
      }, { !it.isDirectory })
      toIndex[provider.debugName] = files
      scanningStatistics.add(JsonScanningStatistics(provider.debugName, files.size, fullyIndexedByExtensions))
    }
    // The interrupted flag is always false, because nothing here can cancel the scan; the platform
    // marks a cancelled scanning as interrupted.
    val scanning = ProjectScanningHistory(project, ScanningTimes(System.nanoTime() - scanningStart, false), scanningStatistics)
    LOG.info("Scanning of ${project.name}: ${scanningStatistics.sumOf { it.numberOfFilesForIndexing }} files to index, " +
             "${scanningStatistics.sumOf { it.numberOfFilesFullyIndexedByInfrastructureExtensions }} fully indexed by infrastructure extensions")
    publisher.onFinishedScanning(scanning)
    IndexDiagnosticDumper.onScanningFinished(scanning)

    val indexingStart = System.nanoTime()
    val providerStatistics = toIndex.map { (providerName, files) ->
      for ((file, left) in files) {
        val content = FileContentImpl.createByFile(file, project)
        for (extension in left) {
          (FileBasedIndex.getInstance() as FileBasedIndexImpl).updateSingleIndex(extension, content)
          IndexingStamp.setFileIndexedStateCurrent(FileBasedIndex.getFileId(file), extension.name)
        }
      }
      // Files fully indexed by extensions are counted only during scanning, so this count is
      // always 0 here; the platform reports the real number for dumb indexing.
      JsonFileProviderIndexStatistics(providerName, files.size, 0)
    }
    val indexing = ProjectDumbIndexingHistory(project, DumbIndexingTimes(System.nanoTime() - indexingStart, false), providerStatistics)
    (FileBasedIndex.getInstance() as FileBasedIndexImpl).flushIndexes()
    LOG.info("Indexing of ${project.name}: ${providerStatistics.sumOf { it.totalNumberOfIndexedFiles }} files indexed")
    publisher.onFinishedDumbIndexing(indexing)
    IndexDiagnosticDumper.onDumbIndexingFinished(indexing)
  }
}
