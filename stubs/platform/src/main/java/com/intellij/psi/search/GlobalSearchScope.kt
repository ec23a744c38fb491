// Stand-in for the IDE platform's GlobalSearchScope: a set of files to search. The stand-in host's
// scopes of a project take every file.
package com.intellij.psi.search

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

abstract class GlobalSearchScope {
  abstract fun contains(file: VirtualFile): Boolean

  companion object {
    private val everything = object : GlobalSearchScope() {
      override fun contains(file: VirtualFile) = true
    }

    @JvmStatic
    fun everythingScope(project: Project): GlobalSearchScope = everything

    @JvmStatic
    fun allScope(project: Project): GlobalSearchScope = everything
  }
}
