// Stand-in for the IDE platform's iterators over a project's files: its content (every file under the
// project directory except version-control directories (.git, .hg, .svn) and the IDE's .idea
// directory) and each module library (every file under its class roots).
package com.intellij.util.indexing.roots

import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ContentIterator
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileFilter
import com.intellij.openapi.module.ModuleLibrary
import com.intellij.util.indexing.roots.kind.LibraryOrigin
import com.intellij.util.indexing.roots.kind.ModuleContentOrigin

class ProjectContentIterator(private val root: VirtualFile) : IndexableFilesIterator {
  /**
   * Only these four names are skipped; excluded folders and ignored-file patterns are not
   * consulted, unlike the platform's content iteration.
   */
  private val ignoredNames = setOf(".git", ".hg", ".svn", ".idea")

  override fun getDebugName() = "Project content of ${root.path}"

  override fun getIndexingProgressText() = "Indexing project files"

  override fun getOrigin(): ModuleContentOrigin = object : ModuleContentOrigin {}

  override fun iterateFiles(project: Project, fileIterator: ContentIterator, fileFilter: VirtualFileFilter): Boolean = visit(root, fileIterator, fileFilter)

  private fun visit(file: VirtualFile, fileIterator: ContentIterator, fileFilter: VirtualFileFilter): Boolean {
    if (file.name in ignoredNames && file != root) return true
    if (fileFilter.accept(file) && !fileIterator.processFile(file)) return false
    return file.children.all { visit(it, fileIterator, fileFilter) }
  }

  override fun getRootUrls(project: Project): Set<String> = setOf(root.url)
}

class LibraryIterator(private val library: ModuleLibrary) : IndexableFilesIterator {
  override fun getDebugName() = "Library ${library.name}"

  override fun getIndexingProgressText() = "Indexing library ${library.name}"

  override fun getOrigin(): LibraryOrigin = LibraryOrigin { library.name }

  /**
   * Only class roots are walked; the platform's library iterator also walks the library's source
   * roots.
   */
  override fun iterateFiles(project: Project, fileIterator: ContentIterator, fileFilter: VirtualFileFilter): Boolean =
    library.classRoots.all { visit(it, fileIterator, fileFilter) }

  private fun visit(file: VirtualFile, fileIterator: ContentIterator, fileFilter: VirtualFileFilter): Boolean {
    if (fileFilter.accept(file) && !fileIterator.processFile(file)) return false
    return file.children.all { visit(it, fileIterator, fileFilter) }
  }

  override fun getRootUrls(project: Project): Set<String> = library.classRoots.map { it.url }.toSet()
}
