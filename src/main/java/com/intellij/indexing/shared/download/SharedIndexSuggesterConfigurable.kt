package com.intellij.indexing.shared.download

import com.intellij.openapi.Disposable
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.layout.RowBuilder

/** Where a suggester's settings go on the Shared Indexes page ([SharedIndexConfigurable]). */
enum class SharedIndexConfigurableMode {
  /** In the "public shared indexes" group. */
  PreBuilt,

  /** Rows of their own. */
  CustomBuilt,

  /** Not shown by the page. */
  Additional,
}

/**
 * The settings of one kind of shared indexes on the Shared Indexes page (an extension).
 */
interface SharedIndexSuggesterConfigurable {
  val mode: SharedIndexConfigurableMode

  fun isAvailableFor(project: Project): Boolean

  /** Adds the settings rows to [builder]; [parentDisposable] lives as long as the page. */
  fun buildSettingsPanel(parentDisposable: Disposable, project: Project, builder: Panel) {}

  @Deprecated("Use buildSettingsPanel(Disposable, Project, Panel)")
  fun buildSettingsPanel(project: Project, scope: SharedIndexesConfigurableScope, builder: RowBuilder) {}

  /** The consent decisions these settings are about. */
  fun decisionKeys(project: Project): List<IndexDownloadConsentDecisionKey> = emptyList()

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<SharedIndexSuggesterConfigurable> =
      ExtensionPointName("com.intellij.indexing.shared.sharedIndexSuggesterConfigurable")
  }
}
