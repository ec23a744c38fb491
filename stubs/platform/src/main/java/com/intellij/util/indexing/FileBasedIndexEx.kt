// Stand-in for the IDE platform's FileBasedIndexEx.
package com.intellij.util.indexing

import com.intellij.openapi.module.ModuleImpl
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.util.indexing.roots.IndexableFilesIterator
import com.intellij.util.indexing.roots.LibraryIterator
import com.intellij.util.indexing.roots.ProjectContentIterator

abstract class FileBasedIndexEx : FileBasedIndex() {
  /** The sets of files the project's indexes cover: its content and its module libraries. */
  open fun getIndexableFilesProviders(project: Project): List<IndexableFilesIterator> =
    listOfNotNull(project.baseDir?.let { ProjectContentIterator(it) }) +
    ModuleManager.getInstance(project).modules.flatMap { (it as ModuleImpl).libraries }.map { LibraryIterator(it) }

  /** Returns once the indexes are ready to use (the stand-in's are ready from the start). */
  abstract fun waitUntilIndicesAreInitialized()
}
