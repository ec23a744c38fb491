/*
 * Holds the version command's single required --ij option, which main dereferences with !! once
 * JCommander has parsed it successfully.
 */
package com.intellij.indexing.shared.builder

import com.beust.jcommander.Parameter
import com.beust.jcommander.Parameters
import java.nio.file.Path

@Parameters(commandDescription = "Displays shared indexes version information")
internal class VersionCommand {
  @Parameter(names = ["--ij"], description = "Path to a locally installed IDE", required = true, converter = ToPathConverter::class)
  var ij: Path? = null
}
