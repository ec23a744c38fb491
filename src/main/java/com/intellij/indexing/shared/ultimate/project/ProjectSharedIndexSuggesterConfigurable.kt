/*
 * Plugs project shared indexes into the Shared Indexes settings page: the page is offered only for
 * a non-default project with the feature enabled, and both the panel and its consent keys come
 * from the project's resolved feeds.
 */
package com.intellij.indexing.shared.ultimate.project

import com.intellij.indexing.shared.download.IndexDownloadConsentDecisionKey
import com.intellij.indexing.shared.download.SharedIndexConfigurableMode
import com.intellij.indexing.shared.download.SharedIndexSuggesterConfigurable
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.ui.dsl.builder.Panel

/** The project shared indexes on the Shared Indexes page: see [ProjectSharedIndexSettingsPanel]. */
internal class ProjectSharedIndexSuggesterConfigurable : SharedIndexSuggesterConfigurable {
  override val mode: SharedIndexConfigurableMode = SharedIndexConfigurableMode.CustomBuilt

  override fun isAvailableFor(project: Project): Boolean = !project.isDefault && ProjectSharedIndexes.isEnabled()

  override fun buildSettingsPanel(parentDisposable: Disposable, project: Project, builder: Panel) {
    ProjectSharedIndexSettingsPanel(decisionKeys(project), project)(builder)
  }

  /**
   * There is one key per resolved feed, of kind ProjectSharedIndexes.KIND and told apart by the
   * feed's URL; buildSettingsPanel reuses this list.
   */
  override fun decisionKeys(project: Project): List<IndexDownloadConsentDecisionKey> =
    resolvedProjectSettings(project).map { IndexDownloadConsentDecisionKey(ProjectSharedIndexes.KIND, it.url) }
}
