/*
 * Adds the project note as a comment wrapped at 90 characters, whose link opens the shared-indexes
 * settings help topic.
 */
package com.intellij.indexing.shared.ultimate.project

import com.intellij.indexing.shared.message.SharedIndexesBundle
import com.intellij.openapi.help.HelpManager
import com.intellij.ui.dsl.builder.Row

internal data object ProjectSharedIndexNoteRow : (Row) -> Unit {
  override fun invoke(row: Row) {
    row.comment(SharedIndexesBundle.message("configuration.project.note"),
                maxLineLength = 90) { HelpManager.getInstance().invokeHelp("shared-indexes-settings") }
  }
}
