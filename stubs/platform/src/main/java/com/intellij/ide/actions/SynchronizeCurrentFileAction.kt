// Stand-in for the IDE platform's SynchronizeCurrentFileAction: makes the VFS read the given files from
// disk again. The stand-in's VFS reads through to the disk on every access, so there is nothing to reload.
package com.intellij.ide.actions

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

object SynchronizeCurrentFileAction {
  @JvmStatic
  fun synchronizeFiles(files: Collection<VirtualFile>, project: Project, async: Boolean) {}
}
