/*
 * Derives where a project's isolated caches live: a 'turbocharged' directory under the per-project
 * system directory, with 'index' and 'caches' subdirectories for the index and VFS data.
 * forBarePath lets module code root these paths anywhere.
 */
package com.intellij.indexing.shared.turbocharger

import com.intellij.openapi.project.ex.PerProjectInstancePaths
import java.nio.file.Path
import kotlin.io.path.exists

class IsolatedCachePaths private constructor(val dataPath: Path) {
  companion object {
    fun forProjectPath(path: Path) = forInstancePaths(PerProjectInstancePaths(path))
    private fun forInstancePaths(instancePaths: PerProjectInstancePaths): IsolatedCachePaths {
      return forBarePath(instancePaths.systemDir.resolve("turbocharged"))
    }

    internal fun forBarePath(path: Path) = IsolatedCachePaths(path)
  }

  val indexPath get() = dataPath.resolve("index")
  val vfsPath get() = dataPath.resolve("caches")

  fun dataExists() = dataPath.exists()
}
