/*
 * Declares the command-line options for shared index generation on top of MainArgs and turns them
 * into one IndexesExporterRequest. Each option is a property delegated to the ArgsParser given to
 * the constructor, shaped by converters such as file, strings or boolean and by follow-up steps in
 * andApply or andMap. Callers build requests through createIndexesExporterRequest, which reads the
 * option values, picks the compression through resolveCompressionMethod and pairs the line-up name
 * with the base index path. The output and temp directories are created by andApply steps, so a
 * request never points at a missing directory.
 */
package com.intellij.indexing.shared.generator

import com.intellij.indexing.shared.download.SharedIndexCompression
import com.intellij.indexing.shared.metadata.SharedIndexMetadataInfo
import com.intellij.indexing.shared.platform.api.IndexInfrastructureOs
import com.intellij.indexing.shared.platform.hash.SharedIndexHashProviders
import com.intellij.platform.util.ArgsParser
import java.nio.file.Files
import kotlin.io.createTempDir

/**
 * Open so subclasses can override defaultCompression; the same parser goes to MainArgs, so both
 * classes declare options on one parser.
 */
open class MainGenerateArgs(parser: ArgsParser) : MainArgs(parser) {
  /**
   * The output directory is created if it is absent, including parent directories. An existing
   * directory is reused, and new indexes are written into it.
   */
  val outputDir by parser.arg(name = "output", help = "location of the indexes output directory\n" +
                                                      "it will be updated with generated new indexes")
    .file()
    .andApply { Files.createDirectories(it) }

  /**
   * When no temp directory is passed, a fresh temp directory is created as the default. Either way
   * createDirectories ensures it exists before use.
   */
  val tempDir by parser.arg(name = "temp", help = "optional temp directory to use during indexes generation")
    .hidden()
    .file {
      // The kotlin.io createTempDir is deprecated, and the warning is suppressed for this default
      // only; the directory name starts with index-generation.
      @Suppress("DEPRECATION")
      createTempDir("index-generation").toPath()
    }
    .andApply { Files.createDirectories(it) }

  /**
   * Stays null when the option is absent, and that null goes straight into the request's
   * dumpProjectRoots.
   */
  @Suppress("AbsoluteFilePath")
  private val dumpProjectRoots by parser.arg(
    name = "dump-project-roots", help = "Dumps project roots to the given file",
  )
    .hidden()
    .fileOrNull()

  /**
   * Kept nullable so resolveCompressionMethod can tell an absent flag from an explicit false.
   */
  private val useXzCompression by parser
    .arg(
      name = "use-xz-compression", 
      help = "Shared index can be additionally compressed with xz",
    )
    .optional()
    .deprecated("Please use 'compression=xz' or 'compression=plain instead")
    .booleanOrNull()
    
  /**
   * The value is uppercased and looked up by enum constant name, so xz becomes XZ; a value that
   * matches no constant makes valueOf throw IllegalArgumentException.
   */
  private val compression by parser
    .arg(
      name = "compression",
      help = "Compress shared index using: " + SharedIndexCompression.values().joinToString(", ") { it.label },
    )
    .optional()
    .stringOrNull()
    .andMap { it?.let { value -> SharedIndexCompression.valueOf(value.uppercase()) } }

  /**
   * False unless the option is given.
   */
  private val excludeFilesWithHashCollision by parser
    .arg(
      name = "filter-out-collisions",
      help = "Shared index will not contain files with hash collision",
    )
    .hidden()
    .optional()
    .boolean { false }

  /**
   * Collected as a list of strings and handed unchanged to the request.
   */
  private val additionalIndexes by parser
    .arg(
      name = "additional-indexes",
      help = "Additional indexes to generate",
    )
    .hidden()
    .optional()
    .strings()

  /**
   * Collected as a list of strings and handed unchanged to the request.
   */
  private val noStubTreeFileTypes by parser
    .arg(
      name = "no-stub-tree-file-types",
      help = "File types for which stub trees will not be shared",
    )
    .hidden()
    .optional()
    .strings()

  /**
   * This value is parsed but never passed into the request, so it has no effect.
   */
  @Deprecated("Remove this option when cross-platform shared indexes are battle-tested: IDEA-248440")
  private val additionalSupportedOs by parser
    .arg(
      name = "additional-os",
      help = "Claim to support ${IndexInfrastructureOs.textValues().joinToString(", ")} in addition to the host OS",
    )
    .hidden()
    .optional()
    .deprecated("Shared Indexes are OS-independent starting from 2020.3. There is no need to specify additional supported OS-es. This option will be ignored. See https://youtrack.jetbrains.com/issue/IDEA-248440")
    .strings()

  /**
   * Turned into a sorted set, so duplicate ids collapse and order does not depend on the command
   * line; the help text lists non-default provider ids, also sorted.
   */
  private val additionalHashProviders by parser
    .arg(
      name = "additional-hash",
      help = "Include additional hash providers to the hash: " + SharedIndexHashProviders.getNonDefaultSharedIndexHashingProviders().map { it.providerId }.toSortedSet().joinToString(
        ", "),
    )
    .hidden()
    .optional()
    .strings().andMap { it.toSortedSet() }

  /**
   * False unless given; passed to the request under the same name.
   */
  private val filterOutDuplicatesBeforeIndexing by parser
    .arg(
      name = "filter-out-duplicates",
      help = "Chooses only distinct (in terms of file's hash) files to indexing. " +
             "Please do not use this option until you sure index implementations are file-based.",
    )
    .hidden()
    .optional()
    .boolean { false }

  /**
   * Used only together with line-up, and it may still be null inside the BaseIndex built there.
   */
  private val baseIndexPath by parser
    .arg(
      name = "base-shared-index",
      help = "Specifies another shared index as base index for the command.\n" +
             "The implementation may use the supplied shared index as base",
    )
    .hidden()
    .fileOrNull()

  /**
   * A non-null line-up is what makes createIndexesExporterRequest build a BaseIndex.
   */
  private val lineupName by parser
    .arg(
      name = "line-up",
      help = "Specifies project shared index line-up",
    )
    .hidden()
    .stringOrNull()

  /**
   * Public, unlike most options here, so code outside the request can read it too.
   */
  val addHashToOutputNames by parser
    .arg(
      name = "add-hash-to-output-names",
      help = "Adds a hash suffix for output files"
    )
    .hidden()
    .optional()
    .boolean { false }

  /**
   * False unless given.
   */
  private val generateReproducibleMaps by parser
    .arg(
      name = "generate-binary-reproducible-maps",
      help = "Make persistent maps binary reproducible",
    )
    .hidden()
    .optional()
    .boolean { false }

  /**
   * Subclasses override this to change the fallback used when neither compression option is given.
   */
  protected open val defaultCompression: SharedIndexCompression
    get() = SharedIndexCompression.XZ

  /**
   * Resolution order is the explicit compression name, then the deprecated xz flag, then
   * defaultCompression. For example, compression=plain together with use-xz-compression=true
   * yields PLAIN.
   */
  fun resolveCompressionMethod(): SharedIndexCompression =
    compression ?: when (useXzCompression) {
      // Reached only when no compression name was given.
      true -> SharedIndexCompression.XZ
      // An explicit use-xz-compression=false selects PLAIN.
      false -> SharedIndexCompression.PLAIN
      // Neither option was given, so the overridable default applies, which is XZ here.
      null -> defaultCompression
    }

  /**
   * Each call resolves compression again and reads the same option values, so requests differ only
   * in chunk, addon and supportedOs; supportedOs defaults to every IndexInfrastructureOs value.
   */
  fun createIndexesExporterRequest(
    chunk: IndexChunk,
    addon: SharedIndexMetadataInfo,
    supportedOs: List<IndexInfrastructureOs> = IndexInfrastructureOs.values().toList(),
  ): IndexesExporterRequest {
    // baseIndex is null without a line-up; with line-up L and no base-shared-index it becomes
    // BaseIndex(null, L).
    return IndexesExporterRequest(
      indexChunk = chunk,
      compression = resolveCompressionMethod(),
      rootOutputDir = outputDir,
      excludeFilesWithHashCollision = excludeFilesWithHashCollision,
      filterOutDuplicatesBeforeIndexing = filterOutDuplicatesBeforeIndexing,
      additionalIndexes = additionalIndexes,
      noStubTreeFileTypes = noStubTreeFileTypes,
      dumpProjectRoots = dumpProjectRoots,
      supportedOs = supportedOs,
      addon = addon,
      tempDir = tempDir,
      baseIndex = lineupName?.let { BaseIndex(baseIndexPath, it) },
      requestedAdditionalSharedIndexHashProvidersIds = additionalHashProviders,
      addHashToOutputNames = addHashToOutputNames,
      generateReproducibleMaps = generateReproducibleMaps,
    )
  }
}
