/*
 * Holds the options for the indexes command. JCommander fills them from the arguments after the
 * command word, converting path options with ToPathConverter, and main reads them once parsing
 * succeeds.
 */
package com.intellij.indexing.shared.builder

import com.beust.jcommander.Parameter
import com.beust.jcommander.Parameters
import java.nio.file.Path
import java.nio.file.Paths

@Parameters(commandDescription = "Generates project shared indexes and makes them ready to be uploaded")
internal class IndexesCommand {
  /**
   * Null only before parsing; required=true guarantees a value after a successful parse, which
   * main's !! depends on.
   */
  @Parameter(names = ["--project"], description = "Path to a project", required = true, converter = ToPathConverter::class, order = 0)
  var project: Path? = null

  @Parameter(names = ["--ij"], description = "Path to a locally installed IDE", required = true, converter = ToPathConverter::class, order = 1)
  var ij: Path? = null

  /**
   * Required and kept as a raw string with no converter, so it is not checked as a URL here.
   */
  @Parameter(names = ["--base-url"], description = "Indexes server URL is used in metadata until https://youtrack.jetbrains.com/issue/IDEA-269442 is fixed", required = true, order = 2)
  var baseUrl: String? = null

  /**
   * Relative default, resolved against the working directory.
   */
  @Parameter(names = ["--data-directory"], description = "Directory to use for generation and server data", required = false, converter = ToPathConverter::class, order = 3)
  var dataDir: Path = Paths.get("ij-shared-indexes-tool-data")
}
