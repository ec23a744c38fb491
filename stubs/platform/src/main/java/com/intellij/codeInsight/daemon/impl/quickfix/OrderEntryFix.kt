// Stand-in for the IDE platform's OrderEntryFix: adds jars to a module as a module library.
package com.intellij.codeInsight.daemon.impl.quickfix

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleImpl
import com.intellij.openapi.module.ModuleLibrary
import com.intellij.openapi.vfs.JarFileSystem
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiElement

object OrderEntryFix {
  /** Adds a library named [libraryName] whose class roots are the archives at [jarPaths]; paths that are no archive are skipped. */
  @JvmStatic
  fun addJarsToRoots(jarPaths: List<String>, libraryName: String?, module: Module, location: PsiElement?) {
    val roots = jarPaths.mapNotNull { path -> LocalFileSystem.getInstance().findFileByPath(path)?.let { JarFileSystem.getInstance().getJarRootForLocalFile(it) } }
    (module as ModuleImpl).libraries.add(ModuleLibrary(libraryName, roots))
  }
}
