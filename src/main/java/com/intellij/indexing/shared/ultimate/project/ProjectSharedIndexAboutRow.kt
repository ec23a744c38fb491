/*
 * Fills a settings row with localized text whose link opens the shared-indexes settings help
 * topic; the panel shows it when it has no keys.
 */
package com.intellij.indexing.shared.ultimate.project

import com.intellij.indexing.shared.message.SharedIndexesBundle
import com.intellij.openapi.help.HelpManager
import com.intellij.ui.dsl.builder.Row

internal data object ProjectSharedIndexAboutRow : (Row) -> Unit {
  override fun invoke(row: Row) {
    row.text(SharedIndexesBundle.message("no.configuration.text.project.about.comment")) {
      HelpManager.getInstance().invokeHelp("shared-indexes-settings")
    }
  }
}
