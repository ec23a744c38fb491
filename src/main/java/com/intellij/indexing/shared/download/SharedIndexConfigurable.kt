/*
 * Builds the Shared Indexes settings page from SharedIndexSuggesterConfigurable extensions that
 * report themselves available for the project. Extensions are grouped by mode: PreBuilt ones go
 * under a titled group with an explanatory row, and CustomBuilt ones follow without a group. Each
 * suggester adds its own rows through buildSettingsPanel. Applying a changed page asks
 * SharedIndexDownloadService to rescan the project.
 */
package com.intellij.indexing.shared.download

import com.intellij.indexing.shared.message.SharedIndexesBundle
import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.BaseExtensionPointName
import com.intellij.openapi.options.BoundConfigurable
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.panel

class SharedIndexConfigurable(
  val project: Project,
) : BoundConfigurable(
  SharedIndexesBundle.message("configuration.displayName"),
  SHARED_INDEXES_HELP_TOPIC
), Configurable.VariableProjectAppLevel, Configurable.WithEpDependencies {

  /**
   * Returning false places this page at application level even though it is given a project.
   */
  override fun isProjectLevel(): Boolean {
    return false
  }

  /**
   * Lists the suggester extension point this page depends on.
   */
  override fun getDependencies() = mutableListOf<BaseExtensionPointName<*>>(
    SharedIndexSuggesterConfigurable.EP_NAME,
  )

  override fun createPanel(): DialogPanel {
    // A mode with no available suggester has no key in the map, so its section is skipped
    // entirely.
    val newSuggestions = SharedIndexSuggesterConfigurable.EP_NAME.extensionList
      .filter { it.isAvailableFor(project) }
      .groupBy { it.mode }

    return panel {
      newSuggestions[SharedIndexConfigurableMode.PreBuilt]?.also { list ->
        group(
          title = SharedIndexesBundle.message("configuration.title.public.shared.indexes")
        ) {
          row {
            text(SharedIndexesBundle.message("configuration.text.public.about.comment"))
          }

          list.forEach {
            buildSettingsPanel(it)
          }
        }
      }

      newSuggestions[SharedIndexConfigurableMode.CustomBuilt]?.forEach {
        buildSettingsPanel(it)
      }
    }
  }


  private fun Panel.buildSettingsPanel(suggestion: SharedIndexSuggesterConfigurable) {
    // Passes the configurable's disposable, the project and the current Panel so the suggester can
    // add its own rows.
    suggestion.buildSettingsPanel(disposable!!, project, this)
  }

  override fun apply() {
    // isModified is captured before super.apply() because applying copies the UI values into their
    // bindings, after which it would report false.
    val wasModified = isModified
    super.apply()
    if (wasModified) {
      service<SharedIndexDownloadService>().rescanNow(project)
    }
  }
}
