/*
 * At project startup, even during indexing, asks the download service to rescan the project at
 * once.
 */
package com.intellij.indexing.shared.download

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.StartupActivity

internal class IndexDownloadServiceProjectStartupActivity : StartupActivity.DumbAware {
  override fun runActivity(project: Project) {
    service<SharedIndexDownloadService>().rescanNow(project)
  }
}
