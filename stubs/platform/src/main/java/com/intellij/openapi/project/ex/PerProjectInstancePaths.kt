// Stand-in for the IDE platform's PerProjectInstancePaths: the directories an IDE instance of its own for
// one project uses: `<system>/per_project/<project dir name>-<hash of its path>/system`.
package com.intellij.openapi.project.ex

import com.intellij.openapi.application.PathManager
import java.nio.file.Path

class PerProjectInstancePaths(projectPath: Path) {
  private val root: Path = projectPath.toAbsolutePath().normalize().let {
    PathManager.getSystemDir().resolve("per_project").resolve("${it.fileName}-${Integer.toHexString(it.toString().hashCode())}")
  }

  val systemDir: Path
    get() = root.resolve("system")
}
