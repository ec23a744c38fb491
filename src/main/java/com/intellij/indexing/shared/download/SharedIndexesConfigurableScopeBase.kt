/*
 * Builds a three-option combo box for a shared-index download consent decision inside a UI DSL
 * cell. The displayed value is read from, and a selection written back to, the
 * SharedIndexDownloadConsentStore service. Each option is shown with a localized label. The box is
 * disabled when the store reports the decision as overridden for the project. When asked, the box
 * also gets a comment naming the key's URL.
 */
package com.intellij.indexing.shared.download

import com.intellij.indexing.shared.message.SharedIndexesBundle.message
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.layout.Cell
import com.intellij.ui.layout.CellBuilder
import com.intellij.ui.layout.listCellRenderer
import javax.swing.DefaultComboBoxModel

@Deprecated("Use consentComboBox method instead")
private class SharedIndexesConfigurableScopeBase(val key: String) : SharedIndexesConfigurableScope {

  override fun Cell.consentComboBox(key: IndexDownloadConsentDecisionKey, project: Project, includeUrl: Boolean): CellBuilder<ComboBox<*>> {
    // The array order fixes the dropdown order: allow first, ask second, deny last.
    val possibleResults = arrayOf(
      IndexDownloadConsentDecision.ALLOWED,
      IndexDownloadConsentDecision.UNKNOWN,
      IndexDownloadConsentDecision.DENIED,
    )
    val model = DefaultComboBoxModel<IndexDownloadConsentDecision>(possibleResults)
    val comment = message("configuration.combobox.comment.with.url", key.url)
    // The getter and setter query the store service on each call rather than caching it, so the
    // box reflects the store's current decision.
    val comboBox = comboBox(
      model = model,
      getter = { service<SharedIndexDownloadConsentStore>().decisionFor(key, project) },
      setter = { if (it != null) service<SharedIndexDownloadConsentStore>().setDecisionFor(key, it) },
      renderer = listCellRenderer { value, _, _ ->
        text = when (value) {
          IndexDownloadConsentDecision.ALLOWED -> message("configuration.combobox.option.allow")
          IndexDownloadConsentDecision.UNKNOWN -> message("configuration.combobox.option.ask")
          IndexDownloadConsentDecision.DENIED -> message("configuration.combobox.option.deny")
        }
      },
    )
    // An overridden decision stays visible but cannot be edited here.
    comboBox.enabled(!service<SharedIndexDownloadConsentStore>().isDecisionOverriden(key, project))
    // Both branches return the same builder; the URL comment is attached only when includeUrl is
    // true.
    return if (includeUrl) comboBox.comment(comment) else comboBox
  }
}
