// Stand-in for the IDE platform's FileBasedIndexImpl: holds the host's few indexes, the ones the
// project's code names, and those that plugin.xml registers.
package com.intellij.util.indexing

import com.intellij.openapi.vfs.VirtualFile

open class FileBasedIndexImpl : FileBasedIndexEx() {
  override fun waitUntilIndicesAreInitialized() {}

  /** Files changed since they were indexed: none, the stand-in VFS reports no changes. */
  class ChangedFilesCollector {
    val allFilesToUpdate: Collection<VirtualFile> get() = emptyList()
  }

  val changedFilesCollector = ChangedFilesCollector()

  /** Nothing to flush: the stand-in's indexes keep no data. */
  fun flushIndexes() {}

  companion object {
    private val instance = FileBasedIndexImpl()

    @JvmStatic
    fun getInstanceImpl(): FileBasedIndexImpl = instance

    private val fileBeingIndexed = ThreadLocal<VirtualFile?>()

    /** Marks [file] as the one this thread indexes now, until unmarkBeingIndexed. */
    @JvmStatic
    fun markFileIndexed(file: VirtualFile?, content: FileContent?) {
      fileBeingIndexed.set(file)
    }

    @JvmStatic
    fun unmarkBeingIndexed() {
      fileBeingIndexed.remove()
    }
  }
}
