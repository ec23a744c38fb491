package com.intellij.indexing.shared.download

import com.intellij.indexing.shared.download.IndexDownloadConsentDecision.ALLOWED
import com.intellij.indexing.shared.download.IndexDownloadConsentDecision.DENIED
import com.intellij.indexing.shared.download.IndexDownloadConsentDecision.UNKNOWN
import com.intellij.indexing.shared.message.SharedIndexesBundle
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.layout.Cell
import com.intellij.ui.layout.CellBuilder
import com.intellij.ui.layout.listCellRenderer
import javax.swing.DefaultComboBoxModel

private class SharedIndexesConfigurableScopeBase(val key: String) : SharedIndexesConfigurableScope {

  override fun Cell.consentComboBox(

    key: IndexDownloadConsentDecisionKey,
    project: Project,
    includeUrl: Boolean
  ): CellBuilder<ComboBox<*>> {
    // Entries show in this order, with UNKNOWN between ALLOWED and DENIED.
    val model = DefaultComboBoxModel(arrayOf(ALLOWED, UNKNOWN, DENIED))
    val comment = SharedIndexesBundle.message("configuration.combobox.comment.with.url", key.url)

    val cb = comboBox(
      model,
      { service<SharedIndexDownloadConsentStore>().decisionFor(key, project) },
      { it?.let { service<SharedIndexDownloadConsentStore>().setDecisionFor(key, it) } },
      listCellRenderer { value, _, _ -> text = value.toString() })
    // An overridden decision is still shown but cannot be edited here.
    cb.enabled(!service<SharedIndexDownloadConsentStore>().isDecisionOverriden(key, project))

    // The URL comment is attached only when includeUrl is true.
    return if (includeUrl) cb.comment(comment) else cb
  }
}
