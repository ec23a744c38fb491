package com.intellij.indexing.shared.turbocharger

import com.intellij.indexing.shared.generator.IndexChunk
import com.intellij.indexing.shared.turbocharger.git.ProjectGitHelper
import com.intellij.openapi.project.Project
import com.intellij.util.indexing.FileBasedIndex
import com.intellij.util.indexing.FileBasedIndexEx
import com.intellij.util.indexing.roots.IndexableFilesIterator
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Turbocharged shared caches: the indexes and VFS caches of a whole project (kind `project-turbocharged`).
 */
object TurbochargedSharedIndexes {
  const val KIND: String = "project-turbocharged"

  /** The id of the project the IDE works on now: [projectId] of the working directory. */
  fun projectId(): String = projectId(Paths.get(System.getProperty("user.dir")))

  /**
   * The id of the project in [projectDir]: in a git work tree, the name of the `origin` repository, and the
   * path of the project inside the repository if it isn't the root (`repo/sub/dir` gives `repo-sub-dir`);
   * else the directory's name. Lower case.
   */
  fun projectId(projectDir: Path): String {
    val repositoryName = if (ProjectGitHelper.isInsideWorkTree(projectDir))
      ProjectGitHelper.getRepositoryUrl(projectDir)?.trim()?.trimEnd('/')?.removeSuffix(".git")?.substringAfterLast('/')?.substringAfterLast(':')
    else null
    if (repositoryName.isNullOrBlank()) return projectDir.toAbsolutePath().normalize().fileName.toString().lowercase()
    val pathFromRoot = ProjectGitHelper.getPathFromRoot(projectDir)?.trim()?.trim('/').orEmpty()
    return listOf(repositoryName, pathFromRoot.replace('/', '-')).filter { it.isNotEmpty() }.joinToString("-").lowercase()
  }

  /** The chunk of the project's caches: all of the project's indexable files. */
  fun createChunkInfo(project: Project): IndexChunk = TurbochargedChunk(project, projectId(Paths.get(project.basePath!!)))

  private class TurbochargedChunk(private val project: Project, projectId: String) : IndexChunk {
    override val name = "$KIND-$projectId"
    override val kind = KIND

    override fun getIndexableFilesIterators(): List<IndexableFilesIterator> =
      (FileBasedIndex.getInstance() as FileBasedIndexEx).getIndexableFilesProviders(project)
  }
}
