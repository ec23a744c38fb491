// Stand-in for the Qodana plugin's QodanaConfig: one analysis run's project and output directories.
package org.jetbrains.qodana.staticAnalysis.inspections.config

import java.nio.file.Path

data class QodanaConfig(val projectPath: Path, val outPath: Path)
