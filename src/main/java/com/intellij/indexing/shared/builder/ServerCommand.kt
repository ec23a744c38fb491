/*
 * Holds the server command's options; both are optional, so the defaults here are used when the
 * flags are missing.
 */
package com.intellij.indexing.shared.builder

import com.beust.jcommander.Parameter
import com.beust.jcommander.Parameters
import java.nio.file.Path
import java.nio.file.Paths

@Parameters(commandDescription = "Starts server on local indexes")
internal class ServerCommand {
  @Parameter(names = ["--port"], description = "Port to run local server", required = false)
  var port: Int = DEFAULT_PORT

  /**
   * The default is derived through serverDir from the same data directory name the other commands
   * use as their default.
   */
  @Parameter(names = ["--server-directory"], description = "Directory to use for server data", required = false, converter = ToPathConverter::class)
  var serverDir: Path = serverDir(Paths.get("ij-shared-indexes-tool-data"))
}
