// Stand-in for the IDE platform's warmup project helpers. The stand-in host has no project importers
// or configurators, so opening a project opens its directory; it is never in dumb mode.
package com.intellij.warmup.util

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ex.ProjectManagerEx

suspend fun importOrOpenProjectAsync(args: OpenProjectArgs): Project {
  ConsoleLog.info("Opening project ${args.projectDir}")
  return ProjectManagerEx.getInstanceEx().openProjectAsync(args.projectDir)
         ?: throw IllegalStateException("Cannot open project: ${args.projectDir} is not a directory")
}

suspend fun importOrOpenProjectAsync(args: OpenProjectArgs, indicator: ProgressIndicator): Project = importOrOpenProjectAsync(args)

suspend fun yieldAndWaitForDumbModeEnd(project: Project) {}
