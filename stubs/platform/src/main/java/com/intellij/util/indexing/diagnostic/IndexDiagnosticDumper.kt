// Stand-in for the IDE platform's IndexDiagnosticDumper: writes each scanning and dumb indexing of a project as
// `<indexing-diagnostic>/<project name>/diagnostic-<time>-<stage>.json` (times in nanoseconds) and lists them in
// `report.html` there.
package com.intellij.util.indexing.diagnostic

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.time.LocalDateTime

object IndexDiagnosticDumper {
  private val mapper = ObjectMapper()

  @JvmStatic
  fun onScanningFinished(history: ProjectScanningHistory) {
    write(history.project, "scanning", history.times.totalUpdatingTime) { json ->
      json.put("numberOfFilesForIndexing", history.scanningStatistics.sumOf { it.numberOfFilesForIndexing })
      json.put("numberOfFilesFullyIndexedByInfrastructureExtensions", history.scanningStatistics.sumOf { it.numberOfFilesFullyIndexedByInfrastructureExtensions })
    }
  }

  @JvmStatic
  fun onDumbIndexingFinished(history: ProjectDumbIndexingHistory) {
    write(history.project, "indexing", history.times.totalUpdatingTime) { json ->
      json.put("totalNumberOfIndexedFiles", history.providerStatistics.sumOf { it.totalNumberOfIndexedFiles })
      json.put("totalNumberOfFilesFullyIndexedByExtensions", history.providerStatistics.sumOf { it.totalNumberOfFilesFullyIndexedByExtensions })
    }
  }

  @Synchronized
  private fun write(project: Project, stage: String, totalUpdatingTime: Long, fill: (ObjectNode) -> Unit) {
    val dir = IndexDiagnosticDumperUtils.getIndexingDiagnosticDir().resolve(project.name)
    Files.createDirectories(dir)
    val json = mapper.createObjectNode().put("projectName", project.name).put("stage", stage)
    // The history's own wasInterrupted is ignored and false is always written, whereas the
    // platform writes the value from the history's times.
    json.putObject("times").put("totalUpdatingTime", totalUpdatingTime).put("wasInterrupted", false)
    fill(json)
    val name = "diagnostic-${LocalDateTime.now().format(IndexDiagnosticDumperUtils.getDiagnosticTimestampFormat())}-$stage.json"
    mapper.writerWithDefaultPrettyPrinter().writeValue(dir.resolve(name).toFile(), json)
    // Old diagnostic files are never deleted here, so this list grows with each run; the platform
    // keeps only a limited number of them.
    val rows = Files.list(dir).use { files -> files.map { it.fileName.toString() }.filter { it.startsWith("diagnostic-") }.sorted().toList() }
    Files.writeString(dir.resolve("report.html"), "<html><body><h1>Indexing of ${project.name}</h1><ul>" +
                                                  rows.joinToString("") { "<li><a href=\"$it\">$it</a></li>" } + "</ul></body></html>\n")
  }
}
