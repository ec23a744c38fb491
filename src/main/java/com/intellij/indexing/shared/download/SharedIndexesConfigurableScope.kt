/*
 * Deprecated contract for a UI DSL Cell extension that builds a consent combo box for one key
 * within a project.
 */
package com.intellij.indexing.shared.download

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.layout.Cell
import com.intellij.ui.layout.CellBuilder

@Deprecated("Use consentComboBox method instead")
interface SharedIndexesConfigurableScope {
  /**
   * The returned builder lets callers chain further cell settings.
   */
  fun Cell.consentComboBox(
    key: IndexDownloadConsentDecisionKey,
    project: Project,
    includeUrl: Boolean,
  ): CellBuilder<ComboBox<*>>
}
