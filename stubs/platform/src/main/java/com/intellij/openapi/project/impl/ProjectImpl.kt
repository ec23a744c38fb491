// Stand-in for the IDE platform's project: a directory with project-level services and message bus.
package com.intellij.openapi.project.impl

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.serviceContainer.ComponentManagerImpl
import java.nio.file.Path

/**
 * The name and directory are fixed by the constructor, whereas the platform's project reads them
 * through its project configuration store.
 */
class ProjectImpl(private val projectDir: Path, private val projectName: String) :
  ComponentManagerImpl(Service.Level.PROJECT, ApplicationManager.getApplication() as ComponentManagerImpl), Project {

  override fun getName() = projectName

  override fun getBasePath(): String = projectDir.toString().replace('\\', '/')

  override fun getBaseDir(): VirtualFile? = VirtualFileManager.getInstance().findFileByNioPath(projectDir)

  override fun getLocationHash(): String = projectName + Integer.toHexString(basePath.hashCode())

  override fun isDefault() = false

  override fun toString() = "Project(name=$projectName, dir=$projectDir)"
}
