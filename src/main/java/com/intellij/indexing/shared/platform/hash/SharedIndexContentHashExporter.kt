package com.intellij.indexing.shared.platform.hash

import com.intellij.indexing.shared.generator.IndexChunk
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project

/**
 * Creates, for an export, the provider of an additional hash kind (one the IDE may not register as a
 * [SharedIndexContentHashProvider] by default).
 */
interface SharedIndexContentHashExporter {
  val info: SharedIndexContentHash

  fun createHashProvider(context: SharedIndexContentHashExporterContext, indicator: ProgressIndicator): SharedIndexContentHashProvider
}

/** What is being exported: the project and the chunk of its files. */
class SharedIndexContentHashExporterContext(val project: Project, val indexChunk: IndexChunk)
