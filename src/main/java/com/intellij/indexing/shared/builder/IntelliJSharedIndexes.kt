/*
 * Makes three working directories absolute and existing at construction, then hands them to the
 * builders it creates: a per-project builder, whose project home must exist, and a version
 * builder. Result holds the outcome of one IDE run.
 */
package com.intellij.indexing.shared.builder

import com.intellij.extras.runner.IntelliJExecutable
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.name

class IntelliJSharedIndexes(
  temp: Path = tempDir(Paths.get("ij-shared-indexes-tool-data")),
  downloads: Path = downloadsDir(temp),
  unpacks: Path = unpacksDir(temp)
) {

  /**
   * createDirectories also creates missing parents and returns its argument, so each field holds
   * an absolute directory that exists.
   */
  private val downloads = Files.createDirectories(downloads.toAbsolutePath())
  private val unpacks = Files.createDirectories(unpacks.toAbsolutePath())
  private val temp = Files.createDirectories(temp.toAbsolutePath())

  fun project(projectHome: Path): IntelliJSharedIndexesBuilder = project(projectHome.toAbsolutePath().normalize().name, projectHome)

  fun project(projectId: String, projectHome: Path): IntelliJSharedIndexesBuilder {
    require(Files.exists(projectHome)) {
      "$projectHome does not exist"
    }

    return IntelliJSharedIndexesBuilder(
      downloads = downloads,
      unpacks = unpacks,
      temp = temp,
      projectId = projectId.lowercase(),
      projectHome = projectHome.toAbsolutePath()
    )
  }

  fun version() = IntelliJSharedIndexesVersionBuilder(
    downloads = downloads,
    unpacks = unpacks,
    temp = temp
  )

  data class Result(
    val weakVersion: String,
    val executable: IntelliJExecutable,
    val exitCode: Int,
    val result: Path
  )
}
