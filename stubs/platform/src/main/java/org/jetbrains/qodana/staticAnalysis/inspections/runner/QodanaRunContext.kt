// Stand-in for the Qodana plugin's QodanaRunContext: the analysis run's configuration and opened project.
package org.jetbrains.qodana.staticAnalysis.inspections.runner

import com.intellij.openapi.project.Project
import org.jetbrains.qodana.staticAnalysis.inspections.config.QodanaConfig

class QodanaRunContext(val config: QodanaConfig, val project: Project)
