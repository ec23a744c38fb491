// Stand-in for the IDE platform's ProjectManager: the projects the stand-in host has open.
package com.intellij.openapi.project

import com.intellij.openapi.project.ex.ProjectManagerEx

abstract class ProjectManager {
  abstract val openProjects: Array<Project>

  companion object {
    @JvmStatic
    fun getInstance(): ProjectManager = ProjectManagerEx.getInstanceEx()
  }
}
