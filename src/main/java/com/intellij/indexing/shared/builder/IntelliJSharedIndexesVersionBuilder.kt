/*
 * Gathers IDEs, either as IntelliJ descriptions resolved into executables through the shared
 * download and unpack directories or as ready executables. build then runs each one with the
 * dump-shared-index version command and reads the weak version it writes. All configuration calls
 * must come before build, which reads the accumulated lists and options.
 */
package com.intellij.indexing.shared.builder

import com.intellij.extras.runner.IntelliJExecutable
import com.intellij.extras.runner.IntelliJOptions
import com.intellij.extras.runner.checkSuccessful
import com.intellij.extras.runner.runIntelliJ
import com.intellij.extras.runner.zipLogs
import com.intellij.indexing.shared.cdn.metadata.loadWeakVersion
import java.nio.file.Path
import java.time.Duration
import kotlin.io.path.readBytes

class IntelliJSharedIndexesVersionBuilder(
  private val downloads: Path,
  private val unpacks: Path,
  private val temp: Path
) {

  private val ijs = ArrayList<IntelliJ>()
  private val executables = ArrayList<IntelliJExecutable>()
  /**
   * options() replaces this value rather than merging into it, so the last call wins.
   */
  private var options = IntelliJOptions()
  /**
   * Applies to every run and is only ever switched off, by doNotUseDefaultConfigDirectory.
   */
  private var defaultConfigDirectory: Boolean = true

  fun using(ij: IntelliJ): IntelliJSharedIndexesVersionBuilder = apply {
    ijs += ij
  }

  fun using(ijs: List<IntelliJ>): IntelliJSharedIndexesVersionBuilder = apply {
    this.ijs += ijs
  }

  fun using(ij: IntelliJExecutable): IntelliJSharedIndexesVersionBuilder = apply {
    executables += ij
  }

  fun options(options: IntelliJOptions): IntelliJSharedIndexesVersionBuilder = apply {
    this.options = options
  }

  fun doNotUseDefaultConfigDirectory(): IntelliJSharedIndexesVersionBuilder = apply {
    this.defaultConfigDirectory = false
  }

  fun build(results: Path): List<IntelliJSharedIndexes.Result> {
    require(ijs.isNotEmpty() || executables.isNotEmpty()) {
      "There should be at least one IDE specified"
    }

    // Resolved descriptions come first and direct executables after them, so results keep that
    // order.
    val all = ijs.map { it.toExecutable(downloads, unpacks) } + executables

    return all.map {
      // Each IDE gets a directory named by its full build number, so two IDEs with the same build
      // share one directory.
      val resultDir = results.resolve(it.fullBuildNumber).toAbsolutePath()
      val versionJson = versionJson(resultDir)

      val result = runIntelliJ(
        it,
        options,
        args = listOf(
          "dump-shared-index",
          "version",
          "--output=${versionJson.toAbsolutePath()}"
        ),
        timeout = Duration.ofMinutes(5),
        tempDir = temp,
        defaultConfigDirectory = defaultConfigDirectory
      )

      // Logs are zipped before the exit code is checked, so they are kept even when
      // checkSuccessful throws and stops the remaining runs.
      result.zipLogs(logZip(resultDir))

      result.checkSuccessful("shared indexes version retrieving")

      IntelliJSharedIndexes.Result(
        kotlin.run {
          // A null from loadWeakVersion becomes an error naming the JSON file.
          loadWeakVersion(versionJson.readBytes())
          ?: error("Metadata can not be read from ${versionJson.toAbsolutePath()}")
        },
        it,
        result.exitCode,
        resultDir
      )
    }
  }
}
