// Stand-in for the IDE platform's IndexUpdateRunner: how a file being indexed is shown in progress.
package com.intellij.util.indexing.contentQueue

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

object IndexUpdateRunner {
  /** The file's path relative to the project directory when it lies inside, else its full path. */
  @JvmStatic
  fun getPresentableLocationBeingIndexed(project: Project, file: VirtualFile): String {
    val base = project.basePath
    return if (base != null && file.path.startsWith("$base/")) file.path.substring(base.length + 1) else file.path
  }
}
