package com.intellij.indexing.shared.ultimate.license

import com.intellij.indexing.shared.download.SharedIndexSuggestion
import com.intellij.indexing.shared.ultimate.project.ProjectSharedIndexSuggestion
import com.intellij.indexing.shared.ultimate.project.ProjectSharedIndexes
import com.intellij.indexing.shared.ultimate.project.resolvedProjectSettings
import com.intellij.openapi.project.Project
import com.intellij.ultimate.PluginVerifier

fun suggestProjectSharedIndexes(project: Project): List<SharedIndexSuggestion> {
  // Default projects never get suggestions.
  return if (project.isDefault || !ProjectSharedIndexes.isEnabled()) {
    listOf()
  }
  else {
    val resolvedProjectSettings = resolvedProjectSettings(project)
    if (resolvedProjectSettings.isEmpty()) {
      listOf()
    }
    else {
      // The plugin check runs only when there are settings to turn into suggestions, so a default
      // project, disabled feature or empty settings return an empty list without it.
      doReallyCheckLicense()
      resolvedProjectSettings.map { ProjectSharedIndexSuggestion(it, project) }
    }
  }
}

private fun doReallyCheckLicense() {
  PluginVerifier.verifyUltimatePlugin()
}
