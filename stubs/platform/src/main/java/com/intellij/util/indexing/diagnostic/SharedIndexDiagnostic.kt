// Stand-in for the IDE platform's SharedIndexDiagnostic: records shared index events (downloaded,
// attached) of a project in `<indexing-diagnostic dir>/<project name>/shared-index-events.json`
// (`application` for events without a project), a JSON array rewritten on each event. Each event
// starts with "@type", "kind" and "chunkUniqueId".
package com.intellij.util.indexing.diagnostic

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

object SharedIndexDiagnostic {
  private val mapper = ObjectMapper()
  private val events = HashMap<String, MutableList<ObjectNode>>()

  @JvmStatic
  fun onIndexDownloaded(project: Project?, kind: String, chunkUniqueId: String, finishType: String, downloadTimeNano: Long,
                        packedSize: Long, unpackedSize: Long, generationTime: ZonedDateTime?) {
    report(project, event("downloaded", kind, chunkUniqueId)
      .put("finishType", finishType).put("downloadTimeMs", downloadTimeNano / 1_000_000)
      .put("packedSize", packedSize).put("unpackedSize", unpackedSize)
      .put("generationTime", generationTime?.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)))
  }

  @JvmStatic
  fun onIndexAttached(project: Project?, kind: String, chunkUniqueId: String) {
    report(project, event("attached", kind, chunkUniqueId))
  }

  private fun event(type: String, kind: String, chunkUniqueId: String): ObjectNode =
    mapper.createObjectNode().put("@type", type).put("kind", kind).put("chunkUniqueId", chunkUniqueId)

  @Synchronized
  private fun report(project: Project?, event: ObjectNode) {
    val dirName = project?.name ?: "application"
    val list = events.getOrPut(dirName) { ArrayList() }
    list.add(event)
    val file = IndexDiagnosticDumperUtils.getIndexingDiagnosticDir().resolve(dirName).resolve("shared-index-events.json")
    Files.createDirectories(file.parent)
    mapper.writerWithDefaultPrettyPrinter().writeValue(file.toFile(), list)
  }
}
