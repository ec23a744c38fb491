package com.intellij.indexing.shared.turbocharger.generator

import com.intellij.indexing.shared.download.SharedIndexCompression
import java.nio.file.Path

/**
 * What one turbocharged caches generation works on: the project, where the packed caches go, the temp
 * directory, the compression of the packed caches and whether their file names carry the version hash.
 */
class TurbochargedSharedCachesGeneratorConfiguration(
  val projectId: String,
  val vcsCommitId: String?,
  val projectPath: Path,
  val outputDir: Path,
  val tempDir: Path,
  val compression: SharedIndexCompression,
  val addHashToOutputNames: Boolean,
) {
  companion object {
    internal fun create(args: TurbochargerDumpProjectArgs): TurbochargedSharedCachesGeneratorConfiguration =
      TurbochargedSharedCachesGeneratorConfiguration(
        args.projectId,
        args.vcsCommitId,
        args.projectDir,
        args.outputDir,
        args.tempDir,
        args.resolveCompressionMethod(),
        args.addHashToOutputNames,
      )
  }
}
