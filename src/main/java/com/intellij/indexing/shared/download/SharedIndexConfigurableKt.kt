/*
 * Provides the help topic id and a Row helper that adds a combo box of consent decisions for one
 * key, backed by SharedIndexDownloadConsentStore. The box shows the store's current decision, and
 * only a non-null selection is written back. It is disabled when the store reports the decision
 * overridden for the project. With includeUrl it also shows the key's URL as a comment.
 */
@file:JvmName("SharedIndexConfigurableKt")

package com.intellij.indexing.shared.download

import com.intellij.indexing.shared.message.SharedIndexesBundle
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.listCellRenderer.textListCellRenderer

const val SHARED_INDEXES_HELP_TOPIC = "shared-indexes-settings"

fun Row.consentComboBox(
  key: IndexDownloadConsentDecisionKey,
  project: Project,
  includeUrl: Boolean
): Cell<ComboBox<*>> = comboBox(
  listOf(
    IndexDownloadConsentDecision.ALLOWED,
    IndexDownloadConsentDecision.UNKNOWN,
    IndexDownloadConsentDecision.DENIED
  ),
  textListCellRenderer {
    when (it) {
      // An empty selection renders as blank text rather than any option label.
      null -> ""
      IndexDownloadConsentDecision.ALLOWED -> SharedIndexesBundle.message("configuration.combobox.option.allow")
      IndexDownloadConsentDecision.UNKNOWN -> SharedIndexesBundle.message("configuration.combobox.option.ask")
      IndexDownloadConsentDecision.DENIED -> SharedIndexesBundle.message("configuration.combobox.option.deny")
    }
  }
).bindItem(
  { service<SharedIndexDownloadConsentStore>().decisionFor(key, project) },
  { if (it != null) service<SharedIndexDownloadConsentStore>().setDecisionFor(key, it) }
).enabled(
  !service<SharedIndexDownloadConsentStore>().isDecisionOverriden(key, project)
).let {
  if (includeUrl) {
    it.comment(SharedIndexesBundle.message("configuration.combobox.comment.with.url", key.url))
  } else {
    it
  }
}
