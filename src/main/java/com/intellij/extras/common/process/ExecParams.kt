/*
 * Bundles what a process run needs; environmentVariables maps a given environment map to the one
 * to use, and returns it unchanged by default.
 */
package com.intellij.extras.common.process

import java.nio.file.Path
import java.time.Duration

data class ExecParams(
  val presentablePurpose: String,
  val workDir: Path,
  val timeout: Duration,
  val environmentVariables: (Map<String, String>) -> Map<String, String> = { it },
  val executable: String,
  val args: List<String>,
)
