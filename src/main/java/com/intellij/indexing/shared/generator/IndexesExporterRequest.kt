package com.intellij.indexing.shared.generator

import com.intellij.indexing.shared.download.SharedIndexCompression
import com.intellij.indexing.shared.metadata.SharedIndexMetadataInfo
import com.intellij.indexing.shared.platform.api.IndexInfrastructureOs
import java.nio.file.Path
import java.util.SortedSet

/** The shared index that a line-up's chunk builds on. */
data class BaseIndex(val path: Path?, val lineup: String)

/**
 * One run of [IndexesExporter]: which chunk, how to pack it and where to put it.
 */
class IndexesExporterRequest(
  val indexChunk: IndexChunk,
  val compression: SharedIndexCompression,
  val rootOutputDir: Path,
  val excludeFilesWithHashCollision: Boolean,
  val filterOutDuplicatesBeforeIndexing: Boolean,
  val additionalIndexes: List<String>,
  val noStubTreeFileTypes: List<String>,
  val dumpProjectRoots: Path?,
  val supportedOs: List<IndexInfrastructureOs>,
  val addon: SharedIndexMetadataInfo,
  val tempDir: Path,
  val baseIndex: BaseIndex?,
  val requestedAdditionalSharedIndexHashProvidersIds: SortedSet<String>,
  val addHashToOutputNames: Boolean,
  val generateReproducibleMaps: Boolean,
)
