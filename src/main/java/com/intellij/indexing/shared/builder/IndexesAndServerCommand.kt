package com.intellij.indexing.shared.builder

import com.beust.jcommander.Parameter
import com.beust.jcommander.Parameters
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Options for the "indexes-server" command; the help text in Main.kt repeats these names, descriptions
 * and defaults by hand, so changes must be made in both places.
 */
@Parameters(commandDescription = "Generates project shared indexes and starts local server on them")
internal class IndexesAndServerCommand {
  /**
   * Required, so after a successful parse main can unwrap this with !!.
   */
  @Parameter(names = ["--project"], description = "Path to a project", required = true, converter = ToPathConverter::class, order = 0)
  var project: Path? = null

  @Parameter(names = ["--ij"], description = "Path to a locally installed IDE", required = true, converter = ToPathConverter::class, order = 1)
  var ij: Path? = null

  @Parameter(names = ["--port"], description = "Port to run local server", required = false, order = 2)
  var port: Int = DEFAULT_PORT

  @Parameter(names = ["--data-directory"], description = "Directory to use for generation and server data", required = false, converter = ToPathConverter::class, order = 3)
  var dataDir: Path = Paths.get("ij-shared-indexes-tool-data")
}
