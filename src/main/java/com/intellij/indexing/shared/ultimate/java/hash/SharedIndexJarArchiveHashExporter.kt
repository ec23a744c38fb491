/*
 * Exposes the JAR archive content hash to the shared-index hash export mechanism: info reports
 * SharedIndexJarArchiveHash, and each createHashProvider call returns a fresh
 * SharedIndexJarArchiveHashProvider.
 */
package com.intellij.indexing.shared.ultimate.java.hash

import com.intellij.indexing.shared.java.hash.SharedIndexJarArchiveHash
import com.intellij.indexing.shared.java.hash.SharedIndexJarArchiveHashProvider
import com.intellij.indexing.shared.platform.hash.SharedIndexContentHash
import com.intellij.indexing.shared.platform.hash.SharedIndexContentHashExporter
import com.intellij.indexing.shared.platform.hash.SharedIndexContentHashExporterContext
import com.intellij.openapi.progress.ProgressIndicator

class SharedIndexJarArchiveHashExporter : SharedIndexContentHashExporter {
  override val info: SharedIndexContentHash = SharedIndexJarArchiveHash

  /**
   * Context and indicator are not read; every call builds a new provider with no arguments.
   */
  override fun createHashProvider(context: SharedIndexContentHashExporterContext, indicator: ProgressIndicator) =
    SharedIndexJarArchiveHashProvider()
}
