/*
 * Opens a new empty project in a directory, blocking the calling thread until dumb-mode indexing
 * ends, then returns it.
 */
package com.intellij.indexing.shared.generator

import com.intellij.ide.impl.OpenProjectTask
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.warmup.util.yieldAndWaitForDumbModeEnd
import java.nio.file.Path
import kotlinx.coroutines.runBlocking

fun createEmptyProject(projectDir: Path, name: String, runConfigurators: Boolean = false): Project = runBlocking {
  val task = OpenProjectTask {
    isNewProject = true
    projectName = name
    this.runConfigurators = runConfigurators
  }
  // The non-null assertion throws if opening returns null.
  val initProject = ProjectManagerEx.getInstanceEx().openProjectAsync(projectDir, task)!!
  // Waits so that callers get a project whose indexes are already usable.
  yieldAndWaitForDumbModeEnd(initProject)
  initProject
}
