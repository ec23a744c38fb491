/*
 * Adds one checkbox to the shared-indexes settings panel and offers it for every project as an
 * additional setting. The box reads and writes the pauseIndexing flag of the application-level
 * SharedIndexDownloadConsentStore service.
 */
package com.intellij.indexing.shared.download

import com.intellij.indexing.shared.message.SharedIndexesBundle
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.ui.layout.RowBuilder

internal class SharedIndexesPauseIndexingConfigurable : SharedIndexSuggesterConfigurable {
  override val mode: SharedIndexConfigurableMode = SharedIndexConfigurableMode.Additional

  override fun isAvailableFor(project: Project): Boolean = true

  override fun buildSettingsPanel(project: Project, scope: SharedIndexesConfigurableScope, builder: RowBuilder) {
    builder.row {
      // The getter and setter look up the service on each call, so the box always shows and stores
      // the current value.
      checkBox(
        SharedIndexesBundle.message("configuration.combobox.pauseIndexing"),
        { service<SharedIndexDownloadConsentStore>().pauseIndexing },
        { service<SharedIndexDownloadConsentStore>().pauseIndexing = it },
        SharedIndexesBundle.message("configuration.combobox.pauseIndexing.comment")
      )
    }
  }
}
