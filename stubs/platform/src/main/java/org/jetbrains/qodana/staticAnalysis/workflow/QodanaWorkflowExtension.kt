// Stand-in for the Qodana plugin's QodanaWorkflowExtension: hooks (extensions of
// org.jetbrains.qodana.workflowExtension) that Qodana calls around an analysis run.
package org.jetbrains.qodana.staticAnalysis.workflow

import com.intellij.openapi.extensions.ExtensionPointName
import org.jetbrains.qodana.staticAnalysis.inspections.config.QodanaConfig
import org.jetbrains.qodana.staticAnalysis.inspections.runner.QodanaRunContext

interface QodanaWorkflowExtension {
  suspend fun beforeProjectOpened(config: QodanaConfig) {}

  suspend fun beforeLaunch(context: QodanaRunContext) {}

  suspend fun afterProjectClosed(config: QodanaConfig) {}

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<QodanaWorkflowExtension> = ExtensionPointName("org.jetbrains.qodana.workflowExtension")
  }
}
