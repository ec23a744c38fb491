// Stand-in for the IDE platform's ProjectActivity: a suspend activity run after a project opens
// (registered as `<postStartupActivity>`).
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

interface ProjectActivity {
  suspend fun execute(project: Project)
}
