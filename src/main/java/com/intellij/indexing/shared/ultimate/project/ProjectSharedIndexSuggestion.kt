/*
 * Builds the lookup for one configured project feed: resolveRequest reads the project's git HEAD
 * only when the setting asks for commits, then passes it with the feed URL, auth and project name
 * to a request whose indexUrls put the commit's URL ahead of the feed's.
 */
package com.intellij.indexing.shared.ultimate.project

import com.intellij.indexing.shared.download.SharedIndexAuthParams
import com.intellij.indexing.shared.download.SharedIndexId
import com.intellij.indexing.shared.download.SharedIndexLookupRequest
import com.intellij.indexing.shared.download.SharedIndexSuggestion
import com.intellij.indexing.shared.turbocharger.git.ProjectGitHelper
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import java.nio.file.Paths

/**
 * The project's shared index from one configured feed. With `resolveCommits`, the index of the project's
 * current commit (`<url>/vcs/<commit>`) is looked up before the feed's own (`<url>`).
 */
class ProjectSharedIndexSuggestion(private val setting: ProjectSharedIndexSetting, private val project: Project) : SharedIndexSuggestion {
  override val sharedIndexId: SharedIndexId = SharedIndexId(ProjectSharedIndexes.KIND, setting.url, setting.indexId)

  override val url: String
    get() = setting.url

  override fun resolveRequest(indicator: ProgressIndicator): SharedIndexLookupRequest {
    // A project without a base path gives no commit, just as resolveCommits off does.
    val commit = if (setting.resolveCommits) project.basePath?.let { ProjectGitHelper.getHead(Paths.get(it)) } else null
    return ProjectSharedIndexLookupRequest(setting.url.trimEnd('/'), commit, setting.authId, project.name)
  }

  override fun toString(): String = "ProjectSharedIndexSuggestion(${setting.url})"
}

internal data class ProjectSharedIndexLookupRequest(
  private val url: String,
  val commit: String?,
  override val authId: SharedIndexAuthParams?,
  override val presentableChunkName: String,
) : SharedIndexLookupRequest {
  override val kind: String
    get() = ProjectSharedIndexes.KIND

  override fun baseUrl(): String = url

  override fun indexUrls(): List<String> = listOfNotNull(commit?.let { "$url/vcs/$it" }, url)
}
