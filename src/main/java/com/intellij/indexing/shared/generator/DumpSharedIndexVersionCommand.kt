/*
 * Runs the `version` sub-command: it takes this IDE's shared index infrastructure version, turns
 * it into JSON with SharedIndexMetadata.writeVersion and writes that, pretty-printed, to the
 * output file.
 */
package com.intellij.indexing.shared.generator

import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.indexing.shared.metadata.SharedIndexMetadata
import com.intellij.indexing.shared.platform.api.SharedIndexInfrastructureVersion
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.platform.util.ArgsParser
import com.intellij.warmup.util.ConsoleLog
import java.nio.file.Files

class DumpSharedIndexVersionArgs(parser: ArgsParser) : MainArgs(parser) {
  /**
   * The path comes from the `output` option and is read as a file path.
   */
  val outputFile by parser.arg("output", "the JSON file to write the IDE's shared index version to").file()
}

/**
 * `version --output=<file>`: writes the shared index version of this IDE, the `indexes` block of a
 * shared index's metadata (`weak_hash`, `hash_provider_versions`, …) plus its `environment`.
 */
class DumpSharedIndexVersionCommand : DumpSharedIndexCommand<DumpSharedIndexVersionArgs> {
  override val commandName: String
    get() = "version"

  override val commandDescription: String
    get() = "Writes the shared index version of this IDE as JSON"

  override fun parseArgs(parser: ArgsParser) = DumpSharedIndexVersionArgs(parser)

  override suspend fun executeCommand(args: DumpSharedIndexVersionArgs, indicator: ProgressIndicator) {
    val json = SharedIndexMetadata.writeVersion(SharedIndexInfrastructureVersion.getIdeVersion())
    // The path is made absolute first, so a bare file name still has a parent directory to create;
    // parent is null only for a root path.
    args.outputFile.toAbsolutePath().parent?.let { Files.createDirectories(it) }
    // Jackson replaces the file if it already exists.
    ObjectMapper().writerWithDefaultPrettyPrinter().writeValue(args.outputFile.toFile(), json)
    ConsoleLog.info("Shared index version is written to ${args.outputFile}")
  }
}
