/*
 * Turns the project's stored shared-index configs into settings with per-project index ids:
 * resolvedProjectSettings reads the state service, and asConfigs filters the configs, derives ids
 * and collapses entries that share a URL.
 */
package com.intellij.indexing.shared.ultimate.project

import com.intellij.indexing.shared.download.hasIndexDownloadAuthExtension
import com.intellij.indexing.shared.download.resolveIndexDownloadAuthExtension
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.util.io.DigestUtil
import com.intellij.util.io.hashToHexString

private val LOG = logger<ProjectSharedIndexState>()

private fun readProjectSettings(project: Project): List<ProjectSharedIndexConfig> {
  // The default project returns an empty list without touching the state service.
  if (project.isDefault) return listOf()

  return project.service<ProjectSharedIndexState>().projectConfig()
}

fun resolvedProjectSettings(project: Project): List<ProjectSharedIndexSetting> = readProjectSettings(project).asConfigs(project.locationHash)

fun List<ProjectSharedIndexConfig>.asConfigs(indexIdBase: String): List<ProjectSharedIndexSetting> {
  val settings =
    distinct().mapNotNull { projectConfig ->
      val serviceUrl = projectConfig.url
      if (serviceUrl.isBlank()) return@mapNotNull null

      if (projectConfig.authId != null)
        // A config naming an auth that resolves to no extension is dropped.
        resolveIndexDownloadAuthExtension(projectConfig.authId) ?: return@mapNotNull null

      // A config is dropped when its whenNoAuth names an auth extension that is available.
      if (projectConfig.whenNoAuth != null && hasIndexDownloadAuthExtension(projectConfig.whenNoAuth))
        return@mapNotNull null

      // The id is the base, a dash and the SHA-256 hex of the trimmed, lowercased URL, so URLs
      // differing only in case get equal ids.
      val indexId = indexIdBase + "-" + serviceUrl.trim().lowercase().hashToHexString(DigestUtil.sha256())

      ProjectSharedIndexSetting(serviceUrl, indexId, projectConfig.authId, projectConfig.resolveCommits)
    }

  // distinct removes only fully equal configs; settings that share a URL but differ otherwise are
  // reduced here to the first one, with a warning.
  return settings.groupBy { it.url }.map { (url, entries) ->
    if (entries.size != 1) {
      LOG.warn("Duplicated settings for $url")
    }
    return@map entries.first()
  }
}
