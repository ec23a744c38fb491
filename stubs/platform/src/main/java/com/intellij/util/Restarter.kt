// Stand-in for the IDE platform's Restarter: where the IDE's launcher lies (the stand-in IDE's
// bin/idea.sh under idea.home.path), or null when it isn't there.
package com.intellij.util

import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import java.nio.file.Path

object Restarter {
  @JvmStatic
  fun getIdeStarter(): Path? = Path.of(PathManager.getBinPath(), "idea.sh").takeIf { Files.isRegularFile(it) }
}
