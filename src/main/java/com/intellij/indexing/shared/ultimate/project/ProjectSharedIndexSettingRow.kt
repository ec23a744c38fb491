package com.intellij.indexing.shared.ultimate.project

import com.intellij.indexing.shared.download.IndexDownloadConsentDecisionKey
import com.intellij.indexing.shared.download.consentComboBox
import com.intellij.openapi.project.Project
import com.intellij.ui.dsl.builder.Row

/** The consent decision for the project shared indexes of one feed, with the feed's URL. */
internal class ProjectSharedIndexSettingRow(private val key: IndexDownloadConsentDecisionKey, private val project: Project) : (Row) -> Unit {
  override fun invoke(row: Row) {
    row.consentComboBox(key, project, includeUrl = true)
  }
}
