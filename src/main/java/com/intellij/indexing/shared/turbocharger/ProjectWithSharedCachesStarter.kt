package com.intellij.indexing.shared.turbocharger

import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.project.ex.ProjectManagerEx
import java.nio.file.Path

/**
 * `project-with-shared-caches <project dir> [<.ijx file, or a directory holding one>]`: the command line that
 * [BuildTurbochargedIndexCmdAction] copies. The user picks how the project's isolated caches are filled, then
 * the project opens; Cancel leaves the caches as they are and opens nothing.
 */
internal class ProjectWithSharedCachesStarter : ModernApplicationStarter() {
  override val commandName: String
    get() = "project-with-shared-caches"

  override val isHeadless: Boolean
    get() = false

  override suspend fun start(args: List<String>) {
    val projectPath = Path.of(args[1]).toAbsolutePath()
    val requests = listOfNotNull(createRequestIfDataExists(projectPath), createRequestForIjx(args.getOrNull(2)))
    // The chooser needs at least one request; with none there is nothing to choose, and the project opens as it is.
    if (requests.isNotEmpty()) {
      val request = showDownloadRequestChooser(requests) ?: return
      request.runAndWait(IsolatedCachePaths.forProjectPath(projectPath))
    }
    ProjectManagerEx.getInstanceEx().openProjectAsync(projectPath)
  }
}
