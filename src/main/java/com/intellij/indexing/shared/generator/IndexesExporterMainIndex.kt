/*
 * Builds the main shared index by running every index generator over each file, with files grouped
 * by the iterator that supplied them. generateMainIndex counts all files, opens one progress
 * sub-task per non-empty group, optionally drops files that share a hash id, and passes each group
 * to indexFilesConcurrently. That method processes files in parallel, loading each file's content,
 * running the generators under a read action and updating the shared export statistics.
 */
package com.intellij.indexing.shared.generator

import com.intellij.indexing.shared.generate.HashBasedIndexGenerator
import com.intellij.indexing.shared.message.SharedIndexesBundle
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.ExceptionUtil
import com.intellij.util.containers.reverse
import com.intellij.util.indexing.FileBasedIndexImpl
import com.intellij.util.indexing.FileContentImpl
import com.intellij.util.indexing.contentQueue.IndexUpdateRunner
import com.intellij.util.progress.ConcurrentTasksProgressManager
import com.intellij.util.progress.SubTaskProgressIndicator

class IndexesExporterMainIndex(
  private val project: Project,
  private val errorsCollector: ErrorsCollector,
  private val fileContentLoader: IndexedFileContentLoader,
  private val request: IndexesExporterRequest,
) {

  fun generateMainIndex(
    generators: IndexesExporterGenerators,
    files: EnumeratedHashedIndexedFiles,
    indicator: ProgressIndicator,
  ) {
    indicator.text = SharedIndexesBundle.message("progress.text.indexing.files")
    indicator.isIndeterminate = false
    indicator.fraction = 0.0

    val filesForIndexingGroupedByIterator = files.byIterator
    // Total progress units across all groups, for example groups of 3 and 5 files give 8.
    val totalNumberOfFilesForIndexing = filesForIndexingGroupedByIterator.values.asSequence().map { it.size }.sum()

    if (totalNumberOfFilesForIndexing == 0) return // nothing to index here

    val filterOutDuplicates = request.filterOutDuplicatesBeforeIndexing

    val tasksProgressManager = ConcurrentTasksProgressManager(indicator, totalNumberOfFilesForIndexing)
    for ((provider, providerFiles) in filesForIndexingGroupedByIterator.entries) {
      if (providerFiles.isNotEmpty()) {
        indicator.text = provider.indexingProgressText
        // reversing the map twice keeps a single file per hash id
        val filesToBeIndexed = if (filterOutDuplicates) providerFiles.reverse().reverse() else providerFiles
        // The sub-task's weight is the group's size after optional duplicate filtering.
        val subTaskIndicator = tasksProgressManager.createSubTaskIndicator(filesToBeIndexed.size)
        indexFilesConcurrently(filesToBeIndexed, generators, subTaskIndicator)
        subTaskIndicator.finished()
      }
    }
  }

  private fun indexFilesConcurrently(files: Map<VirtualFile, Int>, generators: IndexesExporterGenerators, indicator: SubTaskProgressIndicator) {
    parallelFor(
      collection = files.entries,
      progressIndicator = indicator,
      elementPresenter = { (file) -> IndexUpdateRunner.getPresentableLocationBeingIndexed(project, file) },
      onError = { (file), e ->
        if (e !is Exception) ExceptionUtil.rethrow(e)
        errorsCollector.fileGenericError(file, e)
      },
      action = { (file, hashId) ->
        val fileContent = fileContentLoader.createFileContent(file)
        if (fileContent == null) return@parallelFor
        generateIndexesForFile(fileContent, hashId, generators.allGenerators, errorsCollector)
        generators.exportStatistics.let {
          // Parallel workers share these statistics, so counters are updated through atomic
          // operations and compute.
          val fileType = runReadAction { FileContentImpl.getFileTypeWithoutSubstitution(fileContent) }
          it.totalNumberOfIndexedFiles.incrementAndGet()
          it.totalSizeOfIndexedFiles.addAndGet(file.length)
          // The first file of a type stores 1, and each later file adds 1.
          it.fileTypeToNumberOfIndexedFiles.compute(fileType) { _, counter -> counter?.plus(1) ?: 1 }
        }
      }
    )
  }

  private fun generateIndexesForFile(fileContent: FileContentImpl, hashId: Int, generators: Collection<HashBasedIndexGenerator<*, *>>, errorsCollector: ErrorsCollector) {
    runReadAction {
      // Disposal is checked inside the read action, and cancellation is signalled by throwing
      // ProcessCanceledException.
      if (project.isDisposed) throw ProcessCanceledException()
      val file = fileContent.file

      FileBasedIndexImpl.markFileIndexed(file, fileContent)
      try {
        for (generator in generators) {
          try {
            generator.indexFile(hashId, fileContent)
          }
          catch (e: ProcessCanceledException) {
            // Cancellation is rethrown so that it is not recorded as an index error, while other
            // exceptions are logged per generator and the remaining generators still run.
            throw e
          }
          catch (e: Exception) {
            errorsCollector.fileIndexError(file, generator, e)
          }
        }
      }
      finally {
        // The marker is cleared in finally, so it is removed even when indexing throws.
        FileBasedIndexImpl.unmarkBeingIndexed()
      }
    }
  }

}
