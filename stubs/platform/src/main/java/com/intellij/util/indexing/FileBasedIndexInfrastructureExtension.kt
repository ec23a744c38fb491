// Stand-in for the IDE platform's FileBasedIndexInfrastructureExtension: plugins (EP
// `com.intellij.fileBasedIndexInfrastructureExtension`) that give files their index data without indexing their
// content; the host's indexing asks them first.
package com.intellij.util.indexing

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

interface FileBasedIndexInfrastructureExtension {
  /** What the extension does for the indexing of [project], or null when it has nothing to give. */
  fun createFileIndexingStatusProcessor(project: Project): FileIndexingStatusProcessor?

  interface FileIndexingStatusProcessor {
    /** Gives the file (input [inputId]) its data of the index [indexId] without its content; false when it can't. */
    fun tryIndexFileWithoutContent(file: IndexedFile, inputId: Int, indexId: ID<*, *>): Boolean
  }

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<FileBasedIndexInfrastructureExtension> = ExtensionPointName("com.intellij.fileBasedIndexInfrastructureExtension")
  }
}
