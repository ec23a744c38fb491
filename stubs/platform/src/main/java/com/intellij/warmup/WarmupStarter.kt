// Stand-in for the IDE's `warmup --project-dir=<dir>` command: opens the project (its startup activities run),
// indexes it (UnindexedFilesIndexer: waits for what the activities started, then indexes what infrastructure
// extensions don't supply and writes the indexing diagnostics) and closes it.
package com.intellij.warmup

import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.platform.util.ArgsParser
import com.intellij.util.indexing.UnindexedFilesIndexer
import com.intellij.warmup.util.ConsoleLog
import com.intellij.warmup.util.OpenProjectArgsImpl
import com.intellij.warmup.util.importOrOpenProjectAsync

class WarmupStarter : ModernApplicationStarter() {
  override val commandName: String
    get() = "warmup"

  override suspend fun start(args: List<String>) {
    val parser = ArgsParser(args.drop(1))
    val openProjectArgs = OpenProjectArgsImpl(parser)
    parser.tryReadAll()
    val project = importOrOpenProjectAsync(openProjectArgs)
    try {
      UnindexedFilesIndexer.indexProject(project)
    }
    finally {
      ProjectManagerEx.getInstanceEx().forceCloseProjectAsync(project)
    }
    ConsoleLog.info("Project ${project.name} is warmed up")
  }
}
