/*
 * Adds a JDK section to the shared index download settings. It is offered only while the registry
 * flag shared.indexes.jdk.download is on, shows a titled row with no controls, and links download
 * consent to the JDK lookup request's decision key.
 */
package com.intellij.indexing.shared.java.jdk

import com.intellij.indexing.shared.download.IndexDownloadConsentDecisionKey
import com.intellij.indexing.shared.download.SharedIndexConfigurableMode
import com.intellij.indexing.shared.download.SharedIndexSuggesterConfigurable
import com.intellij.indexing.shared.message.SharedIndexesBundle
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.dsl.builder.Panel

class JdkSharedIndexSuggesterConfigurable : SharedIndexSuggesterConfigurable {
  override val mode: SharedIndexConfigurableMode = SharedIndexConfigurableMode.PreBuilt

  override fun isAvailableFor(project: Project): Boolean {
    return Registry.`is`("shared.indexes.jdk.download")
  }

  override fun buildSettingsPanel(parentDisposable: Disposable, project: Project, builder: Panel) {
    val title = SharedIndexesBundle.message("configuration.section.jdk")
    // The row body is empty, so only the section title is shown.
    builder.row(title) {
    }
  }

  override fun decisionKeys(project: Project): List<IndexDownloadConsentDecisionKey> {
    // Only this single key is returned.
    return listOf(JdkIndexLookupRequest.decisionKey)
  }
}
