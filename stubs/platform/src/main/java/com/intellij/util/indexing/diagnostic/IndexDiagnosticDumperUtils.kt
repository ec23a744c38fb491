// Stand-in for the IDE platform's IndexDiagnosticDumperUtils: where indexing diagnostics are written
// (`<log dir>/indexing-diagnostic`) and how their file names are stamped.
package com.intellij.util.indexing.diagnostic

import com.intellij.openapi.application.PathManager
import java.nio.file.Path
import java.time.format.DateTimeFormatter

object IndexDiagnosticDumperUtils {
  @JvmStatic
  fun getIndexingDiagnosticDir(): Path = PathManager.getLogDir().resolve("indexing-diagnostic")

  @JvmStatic
  fun getDiagnosticTimestampFormat(): DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss.SSS")
}
