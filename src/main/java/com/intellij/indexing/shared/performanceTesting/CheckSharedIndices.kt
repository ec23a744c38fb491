/*
 * Implements a playback command that checks how much of a project's content is covered by the
 * attached shared index chunks. Once the IDE is in smart mode, the command runs a modal task. That
 * task gathers every content hash from each content-dependent index's hash index and resolves
 * those hashes to local file ids. It then compares the resulting files with the project's indexed
 * files. Duplicate hash mappings are sent to an error collector that writes into a diagnostic
 * directory, and coverage counts are logged and optionally saved as JSON. The returned promise is
 * resolved when no errors were collected and rejected otherwise.
 */
package com.intellij.indexing.shared.performanceTesting

import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fasterxml.jackson.annotation.PropertyAccessor
import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.indexing.shared.platform.impl.FileContentHashIndex
import com.intellij.indexing.shared.platform.impl.SharedIndexChunkConfiguration
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.playback.PlaybackContext
import com.intellij.openapi.ui.playback.commands.AbstractCommand
import com.intellij.openapi.util.Comparing
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.newvfs.ManagingFS
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.Processors
import com.intellij.util.SystemProperties
import com.intellij.util.indexing.FileBasedIndex
import com.intellij.util.indexing.FileBasedIndexExtension
import com.intellij.util.indexing.FileBasedIndexImpl
import com.intellij.util.indexing.ID
import com.intellij.util.indexing.IndexingStamp
import com.intellij.util.indexing.roots.IndexableFilesIterator
import com.jetbrains.performancePlugin.PerformanceTestingBundle
import com.jetbrains.performancePlugin.utils.ActionCallbackProfilerStopper
import com.jetbrains.performancePlugin.utils.errors.ErrorCollector
import com.jetbrains.performancePlugin.utils.errors.ToDirectoryWritingErrorCollector
import com.jetbrains.performancePlugin.utils.indexes.CurrentIndexedFileResolver

import java.io.File
import java.io.IOException
import java.nio.file.Path
import java.nio.file.Paths
import java.util.HashMap
import java.util.HashSet

import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises

/**
 * The text and line arguments are passed to AbstractCommand unchanged, and the command takes no
 * arguments of its own.
 */
class CheckSharedIndices(text: String, line: Int) : AbstractCommand(text, line) {

  companion object {
    const val PREFIX: String = CMD_PREFIX + "checkSharedIndices"
    private val LOG: Logger = Logger.getInstance(CheckSharedIndices::class.java)

    /**
     * Acts as the collector's capacity and as the threshold for stopIfTooManyErrors, which aborts
     * once more than 100 errors exist.
     */
    private const val NUMBER_OF_ERRORS_LIMIT: Int = 100

    /**
     * Serialized to JSON under these property names, holding counts taken before and after the
     * indexed-files filter.
     */
    private data class SharedIndexLogInfo(val filesIndexedBySharedIndex: Int, val allProjectFiles: Int, val allIndexedFiles: Int)

    /**
     * A system property can name the directory to use; otherwise a fresh temp directory is
     * created, with its IOException rethrown unchecked.
     */
    internal fun getFailureDiagnosticDirectory(): Path {
      val tempDir = System.getProperty("check.shared.indices.command.failure.diagnostic.directory")
      return tempDir?.let { Paths.get(tempDir) } ?: try {
        FileUtil.createTempDirectory("compare-indices", "failure").toPath()
      }
      catch (e: IOException) {
        throw RuntimeException(e)
      }
    }

    private fun stopIfTooManyErrors(errorCollector: ErrorCollector) {
      if (errorCollector.numberOfErrors > NUMBER_OF_ERRORS_LIMIT) {
        throw AssertionError("Too many errors have been collected")
      }
    }

    /**
     * Does nothing unless the JSON path property is set, and a write failure is only logged, so it
     * never fails the check.
     */
    private fun saveLogInfo(logInfo: SharedIndexLogInfo) {
      val sharedIndexInfoJson = System.getProperty("json.shared.index.info") ?: return
      val objectMapper = ObjectMapper().apply {
        // Field visibility ANY lets Jackson read the private data class's backing fields directly.
        setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
      }
      try {
        objectMapper.writeValue(File(sharedIndexInfoJson), logInfo)
      }
      catch (ex: IOException) {
        LOG.error(ex.message)
      }
    }

    /**
     * Returns an empty string when every file of every iterator is in the shared set, which the
     * caller treats as full coverage.
     */
    private fun getMessageForFilesNotAvailableInSharedIndex(sharedIndexFiles: Set<VirtualFile>, projectFiles: Map<IndexableFilesIterator, Set<VirtualFile>>): String {
      val message = StringBuilder()
      for ((indexableFilesIterator, files) in projectFiles) {
        val filesWithoutSharedIndex = files - sharedIndexFiles
        if (filesWithoutSharedIndex.isNotEmpty()) {
          // Defaults to 5, so an iterator with 12 uncovered files gets a header saying "has 12
          // files" followed by only five indented paths.
          val limit = SystemProperties.getIntProperty("check.shared.indices.command.unavailable.files.limit", 5)
          message
            .append(indexableFilesIterator.debugName).append(" has ").append(filesWithoutSharedIndex.size).append(" ")
            .append(StringUtil.pluralize("file", filesWithoutSharedIndex.size))
            .append(" not available in shared index (only ").append(limit).append(" first are shown): ").append("\n")
          filesWithoutSharedIndex.stream()
            .limit(limit.toLong())
            .map { obj: VirtualFile -> obj.path }
            .forEach { path: String -> message.append("    ").append(path).append("\n") }
        }
      }
      return message.toString()
    }

    /**
     * Turns file ids into VirtualFiles, skipping ids the file system no longer knows, directories,
     * and files outside the project's everything scope.
     */
    private fun collectSharedIndexFiles(fileIds: Set<Int>, indicator: ProgressIndicator, project: Project): Set<VirtualFile> {
      indicator.isIndeterminate = false
      indicator.fraction = 0.0
      var finished = 0

      val files: MutableSet<VirtualFile> = HashSet()
      val allScope: GlobalSearchScope = GlobalSearchScope.everythingScope(project)

      for (fileId in fileIds) {
        val file = ManagingFS.getInstance().findFileById(fileId)
        if (file == null) continue
        if (!file.isDirectory && allScope.contains(file)) {
          files.add(file)
        }
        finished++

        indicator.fraction = finished * 1.0 / fileIds.size
        indicator.setText2(file.path)
      }
      return files
    }

    /**
     * Builds a fresh fileId-to-hash map for each index, so a file appearing under two hashes of
     * one index is an error, but a file appearing in different indexes is not.
     */
    private fun mapHashIdsToLocalFileIds(indexIdToHashIds: Map<ID<*, *>, Set<Long>>, errorCollector: ErrorCollector): Set<Int> {
      val allLocalFileIds: MutableSet<Int> = HashSet()

      for ((indexId, hashIds) in indexIdToHashIds) {
        val hashIndex: FileContentHashIndex = FileContentHashIndex.getFileContentHashIndex<Any?>(indexId)
        val fileIdToHashId: MutableMap<Int, Long?> = HashMap()

        for (compositeHashId in hashIds) {
          // The callback returns true for each entry, so errors stop the walk only through the
          // exception thrown by stopIfTooManyErrors.
          hashIndex.getData(compositeHashId).forEach { fileId, value ->
            val previousHashId = fileIdToHashId.put(fileId, compositeHashId)

            if (previousHashId != null && !Comparing.equal<Long?>(previousHashId, compositeHashId)) {
              val file = ManagingFS.getInstance().findFileById(fileId)
              val fileMsg = if ((file != null)) file.path + " (fileId=" + fileId + ")" else "id=" + fileId
              errorCollector
                .addError(AssertionError("Duplicated file " + fileMsg + " for hashes " + previousHashId + " and " + compositeHashId
                                         + " of index " + indexId.name))
            }
            stopIfTooManyErrors(errorCollector)
            true
          }
        }
        // The result is the union of the file ids across all indexes.
        allLocalFileIds.addAll(fileIdToHashId.keys)
      }
      return allLocalFileIds
    }

    /**
     * For each content-dependent index, collects every key of its hash index within the project's
     * all scope, giving a map from index id to hash ids.
     */
    private fun collectAllSharedIndexHashIds(project: Project, indicator: ProgressIndicator): MutableMap<ID<*, *>, Set<Long>> {
      indicator.text = PerformanceTestingBundle.message("checking.shared.indexes.collecting.shared.files")
      indicator.isIndeterminate = true

      val allScope: GlobalSearchScope = GlobalSearchScope.allScope(project)
      val contentDependentIndexIds = getContentDependentIndexes()
      val indexIdToHashIds: MutableMap<ID<*, *>, Set<Long>> = HashMap()
      for (id in contentDependentIndexIds) {
        val hashIndex: FileContentHashIndex = FileContentHashIndex.getFileContentHashIndex<Any?>(id)
        val allHashIds: MutableSet<Long> = HashSet()
        hashIndex.processAllKeys(Processors.cancelableCollectProcessor(allHashIds), allScope, null)
        indexIdToHashIds[id] = allHashIds
      }
      return indexIdToHashIds
    }

    private fun getContentDependentIndexes(): Set<ID<*, *>> {
      return FileBasedIndexExtension.EXTENSION_POINT_NAME.getExtensionList().asSequence()
        .filter { obj: FileBasedIndexExtension<*, *> -> obj.dependsOnFileContent() }
        .map { obj: FileBasedIndexExtension<*, *> -> obj.name }
        .toSet()
    }
  }

  /**
   * The returned promise follows actionCallback, which is settled only after the queued task
   * finishes.
   */
  override fun _execute(context: PlaybackContext): Promise<Any?> {
    val actionCallback: ActionCallbackProfilerStopper = ActionCallbackProfilerStopper()
    val project = context.getProject()
    // Deferring until smart mode keeps the check from running while indexing is still in progress.
    DumbService.getInstance(project).smartInvokeLater(Runnable {
      object : Task.Modal(
        project,
        PerformanceTestingBundle.message("checking.shared.indexes"),
        false
      ) {
        override fun run(indicator: ProgressIndicator) {
          val failureDiagnosticDirectory = getFailureDiagnosticDirectory()
          try {
            val errorCollector: ErrorCollector = ToDirectoryWritingErrorCollector("errors-of-check-shared-indices",
                                                                                  failureDiagnosticDirectory,
                                                                                  NUMBER_OF_ERRORS_LIMIT)
            checkFilesAvailableInSharedIndex(indicator, errorCollector, project)
            // Collected errors do not throw while they are gathered, so any of them turns into a
            // failure here.
            if (errorCollector.numberOfErrors > 0) {
              throw AssertionError("Some errors have been collected")
            }
            actionCallback.setDone()
          }
          catch (e: Throwable) {
            // Any throwable, including the assertions above and from the check, rejects the
            // callback with its message.
            LOG.error("Check shared indices command has failed. See failure details in " + failureDiagnosticDirectory, e)
            actionCallback.reject(e.message)
          }
        }
      }.queue()
    })
    return Promises.toPromise(actionCallback)
  }

  /**
   * A missing file only shows up in the log, while an empty shared set or collected duplicate
   * errors make the command fail.
   */
  fun checkFilesAvailableInSharedIndex(indicator: ProgressIndicator, errorCollector: ErrorCollector, project: Project) {
    // Throws IllegalStateException when no chunk is attached, before any index is read.
    check(SharedIndexChunkConfiguration.getInstance().hasAnyChunk(false)) { "No shared indexes chunks have been attached to the project" }

    (FileBasedIndex.getInstance() as FileBasedIndexImpl).flushIndexes()

    // Every index and VFS read below happens inside a single read action.
    runReadAction {
      val allHashIds = collectAllSharedIndexHashIds(project, indicator)
      LOG.info("Shared hash index contains the following number of hashes per indexId " +  allHashIds.entries.joinToString("") {
        "\n    (${it.key.name}: ${it.value.size})"
      })

      val fileIds = mapHashIdsToLocalFileIds(allHashIds, errorCollector)
      // Reduces the resolved ids to non-directory project files, which gives the coverage
      // numerator.
      val sharedIndexFiles = collectSharedIndexFiles(fileIds, indicator, project)

      val sharedIndexFilesNumber = sharedIndexFiles.size
      LOG.info("Project files indexed by shared indexes: $sharedIndexFilesNumber")
      // The sets are copied into mutable sets because filterOnlyIndexedFilesInPlace removes
      // entries from them.
      val projectFiles = CurrentIndexedFileResolver.getAllToBeIndexedFilesInProject(project, indicator).mapValues { it.value.toMutableSet() }

      // Counted before filtering, so directories are excluded here by hand.
      val numberOfProjectFiles = projectFiles.values.sumOf { files -> files.count { !it.isDirectory } }
      LOG.info("Total number of project files: $numberOfProjectFiles")

      // After this call, projectFiles holds only files that carry at least one content-dependent
      // indexed state.
      filterOnlyIndexedFilesInPlace(projectFiles)

      val numberOfIndexedFiles = projectFiles.values.sumOf { it.size }
      LOG.info("Total number of indexed project files: $numberOfIndexedFiles")

      val logInfo = SharedIndexLogInfo(sharedIndexFilesNumber, numberOfProjectFiles, numberOfIndexedFiles)
      saveLogInfo(logInfo)

      // The log info is saved before this assertion, so the counts are written even when the check
      // then fails.
      if (sharedIndexFiles.isEmpty()) {
        throw AssertionError("Shared indexes don't contain any files")
      }

      // Compares against the filtered sets, so files that no content-dependent index covers are
      // not reported as missing.
      val message = getMessageForFilesNotAvailableInSharedIndex(sharedIndexFiles, projectFiles)

      if (message.isEmpty()) {
        LOG.info("All project files are available in the shared index.")
      }
      else {
        LOG.info("Files without shared index: ")
        LOG.info(message)
      }
    }
  }

  // Drops directories and files not indexed by any content-dependent index
  private fun filterOnlyIndexedFilesInPlace(allFiles: Map<IndexableFilesIterator, MutableSet<VirtualFile>>) {
    // Computed once per call and reused for every file test.
    val contentDependentIndexes = getContentDependentIndexes()
    for (files in allFiles.values) {
      files.removeIf { fileOrDir ->
        if (fileOrDir.isDirectory) return@removeIf true
        val fileId = FileBasedIndex.getFileId(fileOrDir)
        val nonTrivialIds = IndexingStamp.getNontrivialFileIndexedStates(fileId)
        // A file is kept when at least one of its non-trivial indexed states belongs to a
        // content-dependent index.
        val hasBeenIndexed = nonTrivialIds.any { it in contentDependentIndexes }
        !hasBeenIndexed
      }
    }
  }
}
