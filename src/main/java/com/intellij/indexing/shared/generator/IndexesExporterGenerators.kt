package com.intellij.indexing.shared.generator

import com.intellij.indexing.shared.generate.HashBasedIndexGenerator
import com.intellij.indexing.shared.generator.diagnostic.IndexExportStatistics

/** The generators of one export, one per exported index, and its statistics. */
class IndexesExporterGenerators(
  val allGenerators: Collection<HashBasedIndexGenerator<*, *>>,
  val exportStatistics: IndexExportStatistics,
)
