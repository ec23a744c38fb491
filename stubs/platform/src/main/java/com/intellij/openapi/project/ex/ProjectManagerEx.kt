// Stand-in for the IDE platform's ProjectManagerEx: the projects the stand-in host has open; opens a
// project directory (then runs the registered startup activities) and closes it (disposing its services).
package com.intellij.openapi.project.ex

import com.intellij.ide.impl.OpenProjectTask
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.impl.ProjectManagerImpl
import java.nio.file.Path

abstract class ProjectManagerEx {
  abstract val openProjects: Array<Project>

  abstract suspend fun openProjectAsync(projectStoreBaseDir: Path, options: OpenProjectTask = OpenProjectTask()): Project?

  abstract suspend fun forceCloseProjectAsync(project: Project): Boolean

  abstract fun forceCloseProject(project: Project): Boolean

  companion object {
    @JvmStatic
    fun getInstanceEx(): ProjectManagerEx = ProjectManagerImpl

    fun getOpenProjects(): Array<Project> = getInstanceEx().openProjects
  }
}
