/*
 * Builds an index chunk from the project's indexable file providers, keeping only those whose
 * library origin carries the chunk's name; kind is not used in filtering.
 */
package com.intellij.indexing.shared.ultimate.java.genericJar

import com.intellij.indexing.shared.generator.IndexChunk
import com.intellij.openapi.project.Project
import com.intellij.util.indexing.FileBasedIndex
import com.intellij.util.indexing.FileBasedIndexEx
import com.intellij.util.indexing.roots.IndexableFilesIterator
import com.intellij.util.indexing.roots.kind.LibraryOrigin

/**
 * The files of the project's library named [name] (the jars `jars` adds under that name).
 */
class JarLibrariesChunk(override val name: String, override val kind: String, private val project: Project) : IndexChunk {
  /**
   * A name that matches no library gives an empty list, and providers without a LibraryOrigin
   * never match.
   */
  override fun getIndexableFilesIterators(): List<IndexableFilesIterator> =
    (FileBasedIndex.getInstance() as FileBasedIndexEx).getIndexableFilesProviders(project)
      .filter { (it.origin as? LibraryOrigin)?.libraryName == name }

  override fun toString() = "JarLibrariesChunk(name=$name, kind=$kind)"
}
