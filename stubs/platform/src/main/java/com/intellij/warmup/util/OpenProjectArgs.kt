// Stand-in for the IDE platform's warmup OpenProjectArgs: how a headless command opens a project
// (`--project-dir`, `--convert-project`, `--configure-project`, `--disabled-configurators`).
package com.intellij.warmup.util

import com.intellij.platform.util.ArgsParser
import java.nio.file.Path

interface OpenProjectArgs {
  val projectDir: Path
  val convertProject: Boolean
  val configureProject: Boolean
  val disabledConfigurators: Set<String>
}

class OpenProjectArgsImpl(parser: ArgsParser) : OpenProjectArgs {
  override val projectDir: Path by parser.arg("project-dir", "the project directory to open").file()

  override val convertProject: Boolean by parser.arg("convert-project", "convert the project to the IDE's format").optional().boolean { true }

  override val configureProject: Boolean by parser.arg("configure-project", "run the project configurators").optional().boolean { true }

  override val disabledConfigurators: Set<String> by parser.arg("disabled-configurators", "configurators not to run").hidden().strings().andMap { it.toSet() }
}
