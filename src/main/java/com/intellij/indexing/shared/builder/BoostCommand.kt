/*
 * Holds the boost command's options, which JCommander fills from the arguments after the command
 * word, turning path options into Path values through ToPathConverter.
 */
package com.intellij.indexing.shared.builder

import com.beust.jcommander.Parameter
import com.beust.jcommander.Parameters
import java.nio.file.Path
import java.nio.file.Paths

@Parameters(commandDescription = "Measures indexing speed up with project shared indexes")
internal class BoostCommand {
  /**
   * Null only before parsing; required=true makes parse fail without it, so main can dereference
   * it with !!.
   */
  @Parameter(names = ["--project"], description = "Path to a project", required = true, converter = ToPathConverter::class, order = 0)
  var project: Path? = null

  @Parameter(names = ["--ij"], description = "Path to a locally installed IDE", required = true, converter = ToPathConverter::class, order = 1)
  var ij: Path? = null

  /**
   * Kept at DEFAULT_PORT when --port is absent; text that is not a number makes parsing fail.
   */
  @Parameter(names = ["--port"], description = "Port to run local server", required = false, order = 2)
  var port: Int = DEFAULT_PORT

  /**
   * This default is relative, so it resolves against the working directory.
   */
  @Parameter(names = ["--data-directory"], description = "Directory to use for generation and server data", required = false, converter = ToPathConverter::class, order = 3)
  var dataDir: Path = Paths.get("ij-shared-indexes-tool-data")
}
