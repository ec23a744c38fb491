package com.intellij.indexing.shared.generator

import com.intellij.indexing.shared.generator.diagnostic.IndexExportStatistics
import java.nio.file.Path

/** The files an export wrote into the output directory. */
data class IndexesExporterResultFiles(val indexPath: Path, val metadataPath: Path, val sha256Path: Path)

class IndexesExporterResult(val files: IndexesExporterResultFiles, val statistics: IndexExportStatistics)
