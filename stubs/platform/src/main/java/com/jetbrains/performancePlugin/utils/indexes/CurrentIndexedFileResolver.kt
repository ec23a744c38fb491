// Stand-in for the Performance Testing plugin's CurrentIndexedFileResolver: the files (and directories) of each
// set of the project's indexable files.
package com.jetbrains.performancePlugin.utils.indexes

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.indexing.FileBasedIndex
import com.intellij.util.indexing.FileBasedIndexEx
import com.intellij.util.indexing.roots.IndexableFilesIterator

object CurrentIndexedFileResolver {
  @JvmStatic
  fun getAllToBeIndexedFilesInProject(project: Project, indicator: ProgressIndicator): Map<IndexableFilesIterator, Set<VirtualFile>> =
    (FileBasedIndex.getInstance() as FileBasedIndexEx).getIndexableFilesProviders(project).associateWith { iterator ->
      val files = LinkedHashSet<VirtualFile>()
      iterator.iterateFiles(project, { file -> indicator.checkCanceled(); files.add(file); true }, { true })
      files
    }
}
