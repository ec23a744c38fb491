// Stand-in for the IDE platform's project manager. Opening a directory creates a project for it and
// runs the startup activities registered in plugin.xml (`<postStartupActivity>`) one after another; a
// failing activity is logged. Closing disposes the project.
package com.intellij.openapi.project.impl

import com.intellij.ide.impl.OpenProjectTask
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.startup.StartupActivity
import com.intellij.openapi.util.Disposer
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.cancellation.CancellationException

/**
 * No project opened or closing events are sent on the message bus. Opening a directory that is
 * already open adds a second project, whereas the platform's manager focuses the existing one.
 */
object ProjectManagerImpl : ProjectManagerEx() {
  private val LOG = Logger.getInstance(ProjectManagerImpl::class.java)
  private val projects = CopyOnWriteArrayList<Project>()
  private val startupActivities = ExtensionPointName<Any>("com.intellij.postStartupActivity")

  override val openProjects: Array<Project> get() = projects.toTypedArray()

  override suspend fun openProjectAsync(projectStoreBaseDir: Path, options: OpenProjectTask): Project? {
    val dir = projectStoreBaseDir.toAbsolutePath().normalize()
    if (options.isNewProject) Files.createDirectories(dir)
    if (!Files.isDirectory(dir)) {
      LOG.warn("Cannot open project: $dir is not a directory")
      return null
    }
    val project = ProjectImpl(dir, options.projectName ?: dir.fileName?.toString() ?: dir.toString())
    projects.add(project)
    LOG.info("Project opened: $dir")
    runStartupActivities(project)
    return project
  }

  private suspend fun runStartupActivities(project: Project) {
    for (activity in startupActivities.extensionList) {
      try {
        when (activity) {
          is ProjectActivity -> activity.execute(project)
          is StartupActivity -> activity.runActivity(project)
        }
      }
      catch (e: CancellationException) {
        throw e
      }
      catch (t: Throwable) {
        LOG.error("Startup activity ${activity.javaClass.name} failed", t)
      }
    }
  }

  override suspend fun forceCloseProjectAsync(project: Project): Boolean = forceCloseProject(project)

  override fun forceCloseProject(project: Project): Boolean {
    if (!projects.remove(project)) return false
    Disposer.dispose(project)
    LOG.info("Project closed: ${project.basePath}")
    return true
  }
}
