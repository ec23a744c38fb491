// Stand-in for the IDE platform's FileBasedIndexImpl: holds the host's few indexes, the ones the
// project's code names, and those that plugin.xml registers, with what their indexers mapped from each file.
// flushIndexes writes that under the system directory: per index `<index root>/<index name>/forward` (per file
// id, ascending: the id (int), the entry count (int), then each key (the index's KeyDescriptor) and value (its
// DataExternalizer)), and the VFS table of those files, `<system>/caches/files.txt` (lines `<id>\t<url>`).
package com.intellij.util.indexing

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.GlobalSearchScope
import java.io.DataOutputStream
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap

open class FileBasedIndexImpl : FileBasedIndexEx() {
  private val indexedData = ConcurrentHashMap<FileBasedIndexExtension<*, *>, ConcurrentHashMap<Int, Map<*, *>>>()
  private val indexedFiles = ConcurrentHashMap<Int, String>()

  override fun waitUntilIndicesAreInitialized() {}

  /**
   * The IDE indexes a project when it opens it; the stand-in does it when an index of the project is first asked
   * for: if the project holds a file that [indexId] takes and hasn't indexed, the project is indexed.
   */
  override fun <K> ensureUpToDate(indexId: ID<K, *>, project: Project, filter: GlobalSearchScope?) {
    val extension = FileBasedIndexExtension.EXTENSION_POINT_NAME.extensionList.find { it.name == indexId } ?: return
    val upToDate = getIndexableFilesProviders(project).all { provider ->
      provider.iterateFiles(project, { file ->
        !extension.inputFilter.acceptInput(file) || indexId in IndexingStamp.getNontrivialFileIndexedStates(getFileId(file))
      }, { !it.isDirectory })
    }
    if (!upToDate) UnindexedFilesIndexer.indexProject(project)
  }

  /** Maps [content] with [extension]'s indexer and keeps the entries. */
  fun <K, V> updateSingleIndex(extension: FileBasedIndexExtension<K, V>, content: FileContent) {
    val fileId = getFileId(content.file)
    indexedFiles[fileId] = content.file.url
    indexedData.computeIfAbsent(extension) { ConcurrentHashMap() }[fileId] = extension.indexer.map(content)
  }

  /** Files changed since they were indexed: none, the stand-in VFS reports no changes. */
  class ChangedFilesCollector {
    val allFilesToUpdate: Collection<VirtualFile> get() = emptyList()
  }

  val changedFilesCollector = ChangedFilesCollector()

  /** Writes the indexes' data and the table of the files they hold (see the top of this file). */
  @Synchronized
  fun flushIndexes() {
    for ((extension, data) in indexedData) writeForwardIndex(extension, data)
    val vfs = Files.createDirectories(PathManager.getSystemDir().resolve("caches"))
    Files.write(vfs.resolve("files.txt"), indexedFiles.entries.sortedBy { it.key }.map { "${it.key}\t${it.value}" })
  }

  private fun <K, V> writeForwardIndex(extension: FileBasedIndexExtension<K, V>, data: Map<Int, Map<*, *>>) {
    val file = Files.createDirectories(PathManager.getIndexRoot().resolve(extension.name.name)).resolve("forward")
    DataOutputStream(Files.newOutputStream(file).buffered()).use { out ->
      for ((fileId, entries) in data.toSortedMap()) {
        out.writeInt(fileId)
        out.writeInt(entries.size)
        @Suppress("UNCHECKED_CAST")
        for ((key, value) in entries as Map<K, V>) {
          extension.keyDescriptor.save(out, key)
          extension.valueExternalizer.save(out, value)
        }
      }
    }
  }

  companion object {
    private val instance = FileBasedIndexImpl()

    @JvmStatic
    fun getInstanceImpl(): FileBasedIndexImpl = instance

    /** Marks [file] as the one this thread indexes now, until unmarkBeingIndexed; nothing in the stand-in host asks which. */
    @JvmStatic
    fun markFileIndexed(file: VirtualFile?, content: FileContent?) {}

    @JvmStatic
    fun unmarkBeingIndexed() {}
  }
}
