package com.intellij.indexing.shared.ultimate.project

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/**
 * The project's shared index settings: the `sharedIndex:` section of `intellij.yaml` in the project
 * directory, read as [ProjectSharedIndexInfo] each time they are asked for, so edits of the file count
 * at the next rescan. A missing file or section gives empty settings; a broken file is logged and
 * gives empty settings too.
 *
 * ```
 * sharedIndex:
 *   project:
 *     - url: http://127.0.0.1:25561/project/my-project
 *   consents:
 *     - kind: project
 *       decision: allowed
 * ```
 */
@Service(Service.Level.PROJECT)
class ProjectSharedIndexState(private val project: Project) {
  fun projectConfig(): List<ProjectSharedIndexConfig> = readInfo().projectConfig()

  /** The decision `consents` sets for shared indexes of [kind], or null when it sets none. */
  fun consentDecision(kind: String): String? =
    readInfo().consents.firstOrNull { it.kind?.trim().equals(kind, ignoreCase = true) }?.decision?.trim()

  fun readInfo(): ProjectSharedIndexInfo {
    val file = project.basePath?.let { Paths.get(it, CONFIG_FILE_NAME) } ?: return ProjectSharedIndexInfo()
    return readInfo(file)
  }

  companion object {
    const val CONFIG_FILE_NAME: String = "intellij.yaml"

    private val LOG = logger<ProjectSharedIndexState>()

    private val mapper = ObjectMapper(YAMLFactory()).configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

    fun readInfo(file: Path): ProjectSharedIndexInfo {
      if (!Files.isRegularFile(file)) return ProjectSharedIndexInfo()
      return try {
        val section = mapper.readTree(file.toFile())?.get("sharedIndex") ?: return ProjectSharedIndexInfo()
        mapper.treeToValue(section, ProjectSharedIndexInfo::class.java)
      }
      catch (e: Exception) {
        LOG.warn("Cannot read the shared index settings of $file: ${e.message}")
        ProjectSharedIndexInfo()
      }
    }
  }
}
