/*
 * Builds the project section of a settings panel from consent decision keys. With keys, it shows a
 * status row, then one labelled row per key, then a closing note; with no keys, it shows only the
 * about row.
 */
package com.intellij.indexing.shared.ultimate.project

import com.intellij.indexing.shared.download.IndexDownloadConsentDecisionKey
import com.intellij.indexing.shared.message.SharedIndexesBundle
import com.intellij.openapi.project.Project
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row

internal class ProjectSharedIndexSettingsPanel(private val settings: List<IndexDownloadConsentDecisionKey>, private val project: Project) :
  (Panel) -> Unit {
  override fun invoke(group: Panel) {
    // Adds an unlabelled row filled by the given content.
    fun Panel.projectRow(content: (Row) -> Unit) = this.row(init = content)

    if (settings.isNotEmpty()) {
      group.projectRow(ProjectSharedIndexStatusRow(project))

      for (setting in settings) {
        group.row(SharedIndexesBundle.message("configuration.section.project"), ProjectSharedIndexSettingRow(setting, project))
      }

      group.projectRow(ProjectSharedIndexNoteRow)
    }
    else {
      group.projectRow(ProjectSharedIndexAboutRow)
    }
  }
}
