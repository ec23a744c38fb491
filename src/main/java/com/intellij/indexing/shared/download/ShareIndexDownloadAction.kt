/*
 * Clears the cached shared index lookups before forcing a rescan, so the rescan does not reuse old
 * results.
 */
package com.intellij.indexing.shared.download

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service
import com.intellij.openapi.project.DumbAwareAction

internal class ShareIndexDownloadAction : DumbAwareAction() {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    service<SharedIndexLookup>().invalidateCaches()
    service<SharedIndexDownloadService>().rescanNow(project)
  }
}
