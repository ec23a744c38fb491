/*
 * Verifies the Ultimate plugin when a project opens and again before project shared index
 * suggestions are built, so the suggestion path verifies only when it has something to suggest.
 */
package com.intellij.indexing.shared.ultimate.license

import com.intellij.indexing.shared.download.SharedIndexSuggestion
import com.intellij.indexing.shared.ultimate.project.ProjectSharedIndexSuggestion
import com.intellij.indexing.shared.ultimate.project.ProjectSharedIndexes
import com.intellij.indexing.shared.ultimate.project.resolvedProjectSettings
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.ultimate.PluginVerifier

/**
 * Verifies the Ultimate plugin when a project is opened.
 */
private class ProjectSharedIndexesLicenseActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    doReallyCheckLicense()
  }
}

/**
 * Being inline, the verification call is placed directly into each caller's body.
 */
private inline fun doReallyCheckLicense() {
  PluginVerifier.verifyUltimatePlugin()
}

internal fun suggestProjectSharedIndexes(project: Project): List<SharedIndexSuggestion> {
  // A default project, or disabled shared indexes, yields an empty list without resolving settings
  // or verifying.
  return if (!project.isDefault && ProjectSharedIndexes.isEnabled()) {
    val resolvedProjectSettings = resolvedProjectSettings(project)
    if (resolvedProjectSettings.isEmpty()) {
      emptyList()
    }
    else {
      // Verification runs only after settings proved non-empty; one suggestion per resolved
      // setting follows.
      doReallyCheckLicense()
      resolvedProjectSettings.map { ProjectSharedIndexSuggestion(it, project) }
    }
  }
  else {
    emptyList()
  }
}
