/*
 * Connects project shared indexes to the shared-index download flow. The suggester reports its
 * kind, passes suggestion requests to suggestProjectSharedIndexes, and turns the consent text
 * stored in the project's ProjectSharedIndexState into a download consent decision.
 */
package com.intellij.indexing.shared.ultimate.license

import com.intellij.indexing.shared.download.IndexDownloadConsentDecision
import com.intellij.indexing.shared.download.IndexDownloadConsentDecisionKey
import com.intellij.indexing.shared.download.SharedIndexSuggester
import com.intellij.indexing.shared.download.SharedIndexSuggestion
import com.intellij.indexing.shared.ultimate.project.ProjectSharedIndexState
import com.intellij.indexing.shared.ultimate.project.ProjectSharedIndexes
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/**
 * Delegates to suggestProjectSharedIndexes, so the Ultimate plugin is verified only when
 * suggestions exist.
 */
private class ProjectSharedIndexSuggester : SharedIndexSuggester {
  override val kind: String
    get() = ProjectSharedIndexes.KIND

  override fun suggestRequests(project: Project): List<SharedIndexSuggestion> {
    return suggestProjectSharedIndexes(project)
  }

  /** The decision the `consents` of the project's `intellij.yaml` set for project shared indexes. */
  override fun projectConsentDecision(project: Project, key: IndexDownloadConsentDecisionKey): IndexDownloadConsentDecision? {
    // Keys of any other kind, and the default project, get null, so this suggester gives no
    // decision for them.
    if (key.kind != ProjectSharedIndexes.KIND || project.isDefault) return null
    // The value is lowercased before matching, so "Denied" also gives DENIED. "ask" maps to
    // UNKNOWN, while a missing or unrecognized value gives null.
    return when (project.service<ProjectSharedIndexState>().consentDecision(ProjectSharedIndexes.KIND)?.lowercase()) {
      "allowed" -> IndexDownloadConsentDecision.ALLOWED
      "denied" -> IndexDownloadConsentDecision.DENIED
      "ask" -> IndexDownloadConsentDecision.UNKNOWN
      else -> null
    }
  }
}
