package com.intellij.indexing.shared.ultimate.license

import com.intellij.indexing.shared.download.SharedIndexSuggester
import com.intellij.indexing.shared.download.SharedIndexSuggestion
import com.intellij.openapi.project.Project

/**
 * Delegates to suggestProjectSharedIndexes, so the Ultimate plugin is verified only when
 * suggestions exist.
 */
private class ProjectSharedIndexSuggester : SharedIndexSuggester {
  override fun suggestRequests(project: Project): List<SharedIndexSuggestion> {
    return suggestProjectSharedIndexes(project)
  }
}
