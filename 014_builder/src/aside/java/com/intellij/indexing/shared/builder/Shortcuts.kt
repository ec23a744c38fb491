/*
 * Drives a locally installed IntelliJ to build shared indexes, serve them over HTTP, and measure
 * how much they shorten a headless project warmup. Builds go through IntelliJSharedIndexes with a
 * scratch directory, and the resulting URL is either printed as an intellij.yaml block or written
 * into the project's intellij.yaml. The measurement runs warmup twice: first with project index
 * download switched off by a JVM property, then after the indexes are uploaded into the server
 * directory and a daemon server thread is started. Timings come from summing totalUpdatingTime
 * values in the indexing-diagnostic JSON files of each run's logs.
 */
package com.intellij.indexing.shared.builder

import com.intellij.extras.common.toHumanFriendlyString
import com.intellij.extras.runner.IntelliJOptions
import com.intellij.extras.runner.checkSuccessful
import com.intellij.extras.runner.runIntelliJ
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.time.Duration
import kotlin.concurrent.thread
import kotlin.io.path.absolutePathString
import kotlin.io.path.deleteIfExists
import kotlin.io.path.div
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.streams.toList

/**
 * Defaults for the public entry points: the server binds to loopback, and the data directory is
 * resolved against the working directory.
 */
const val DEFAULT_PORT = 25561
const val DEFAULT_DATA_DIR = "ij-shared-indexes-tool-data"
const val DEFAULT_HOST = "127.0.0.1"

/**
 * Builds shared indexes for the IntelliJ IDEA installed in [ijHome].
 * Prints the resulting version JSON to the stdout.
 */
fun buildSharedIndexesVersion(ijHome: Path) {
  val tempDir = Files.createTempDirectory("ij-version-${System.currentTimeMillis()}")
  // single() requires the version build to yield exactly one result and throws otherwise.
  val result = IntelliJSharedIndexes(tempDir)
    .version().using(IntelliJ.fromLocallyInstalled(ijHome))
    .build(tempDir).single()
  println(versionJson(result.result).readText())
}

/**
 * Builds shared indexes with an IntelliJ IDEA [ijHome] for a [projectHome],
 * puts them into the [dataDir] and then starts a shared indexes
 * server for the [port] listening on the [host].
 * Prints an `intellij.yaml` shared indexes configuration block to the stdout.
 */
fun buildSharedIndexesAndStartServerOnThem(
  projectHome: Path,
  ijHome: Path,
  dataDir: Path = Paths.get(DEFAULT_DATA_DIR),
  port: Int = DEFAULT_PORT,
  host: String = DEFAULT_HOST,
) {
  val tempDir = tempDir(dataDir)
  // The server directory is created before the build so that the upload has an existing target.
  val serverDir = Files.createDirectories(serverDir(dataDir))

  val url = buildSharedIndexesForLocalServer(projectHome, ijHome, tempDir, serverDir, port, host)

  println("Put the following lines into ${intellijYaml(projectHome)}:\n${sharedIndexesConfigurationForIntelliJYaml(url)}")
  startServerOnLocalIndexes(serverDir, port, host)
}

private fun buildSharedIndexesForLocalServer(
  projectHome: Path,
  ijHome: Path,
  tempDir: Path,
  serverDir: Path,
  port: Int,
  host: String,
): URL = IntelliJSharedIndexes(tempDir)
  .project(projectHome)
  .using(IntelliJ.fromLocallyInstalled(ijHome))
  .buildAndUpload(serverDir, "http://$host:$port") { true }

/**
 * Starts a shared indexes server on the distributable files from the [serverDir].
 */
fun startServerOnLocalIndexes(
  serverDir: Path = serverDir(Paths.get(DEFAULT_DATA_DIR)),
  port: Int = DEFAULT_PORT,
  host: String = DEFAULT_HOST,
) {
  // The qualified name selects the server module's function, because an unqualified call would
  // resolve to this same-named function and recurse.
  com.intellij.indexing.shared.server.startServerOnLocalIndexes(Files.createDirectories(serverDir), port, host)
}

/**
 * Measures indexing performance of a [projectHome] with and without project shared indexes:
 * builds them into the [dataDir], starts a shared indexes server for the [port] listening on the [host],
 * temporarily rewrites the project's `intellij.yaml` and prints the results to the stdout.
 */
fun measureSharedIndexesBoost(
  projectHome: Path,
  ijHome: Path,
  dataDir: Path = Paths.get(DEFAULT_DATA_DIR),
  port: Int = DEFAULT_PORT,
  host: String = DEFAULT_HOST,
) {
  val ijYaml = intellijYaml(projectHome)
  // A null backup means the file did not exist, so the finally block deletes it instead of
  // restoring it.
  val ijYamlBackup = if (ijYaml.exists()) ijYaml.readText() else null
  try {
    measureSharedIndexesBoost(projectHome, ijHome, { url ->
      log.info("Overwriting ${ijYaml.absolutePathString()}")
      // Any existing sharedIndex block is cut first so the appended block does not duplicate it;
      // with no prior file only the new block is written.
      ijYaml.writeText((ijYamlBackup?.let { ijYamlBackup -> cutSharedIndexSection(ijYamlBackup) } ?: "") + sharedIndexesConfigurationForIntelliJYaml(url))
    }, dataDir, port, host)
  } finally {
    // runCatching only logs a failed revert, so it cannot replace an exception already thrown by
    // the measurement.
    kotlin.runCatching {
      if (ijYamlBackup == null) {
        log.info("Deleting ${ijYaml.absolutePathString()}")
        ijYaml.deleteIfExists()
      } else {
        log.info("Restoring ${ijYaml.absolutePathString()}")
        ijYaml.writeText(ijYamlBackup)
      }
    }.onFailure { log.warn("Failure on ${ijYaml.absolutePathString()} reverting", it) }
  }
}

private fun measureSharedIndexesBoost(
  projectHome: Path,
  ijHome: Path,
  ijYamlUpdater: (URL) -> Unit,
  dataDir: Path,
  port: Int,
  host: String,
) {
  val tempDir = tempDir(dataDir)
  // The baseline runs before any indexes are built or served, and its log is checked so that the
  // comparison is not skewed.
  val noSharedIndexes = warmupRun(projectHome, ijHome, dataDir, tempDir,false)
  if (ideaLogMentionsProjectSharedIndexes(noSharedIndexes.second)) {
    error("`No project shared indexes` run must not use them, see logs in ${noSharedIndexes.second.absolutePathString()}")
  }

  val serverDir = serverDir(dataDir)
  val url = buildSharedIndexesForLocalServer(projectHome, ijHome, tempDir, Files.createDirectories(serverDir), port, host)
  // A daemon thread lets the JVM exit after the summary without stopping the server explicitly.
  thread(name = "Local Indexes Server Thread", isDaemon = true) {
    startServerOnLocalIndexes(serverDir, port, host)
  }

  // The yaml must point at the new URL before the second run, which is then required to show
  // shared index use.
  ijYamlUpdater(url)
  val sharedIndexes = warmupRun(projectHome, ijHome, dataDir, tempDir,true)
  if (!ideaLogMentionsProjectSharedIndexes(sharedIndexes.second)) {
    error("`Project shared indexes` run must use them, see logs in ${sharedIndexes.second.absolutePathString()}")
  }
  println("SUMMARY:\n" +
    "`No project shared indexes` vs `project shared indexes` from $url: ${noSharedIndexes.first.toHumanFriendlyString()} vs ${sharedIndexes.first.toHumanFriendlyString()}.\n" +
    "Boost depends on a project size and a proper configuration.\n" +
    "If speed up is not good enough, please submit a support request https://support.example/hc/en-us with logs attached:\n" +
    "${noSharedIndexes.second.absolutePathString()}\n" +
    sharedIndexes.second.absolutePathString())
}

// Drops the top-level `sharedIndex:` block together with its indented lines
private fun cutSharedIndexSection(ijYaml: String): String {
  val newIjYaml = StringBuilder()
  var sharedIndexSection = false
  for (line in ijYaml.lines()) {
    // A line starting with sharedIndex: opens the section, and any non-blank unindented line
    // closes it; blank and indented lines keep the current state. For example, "a: 1",
    // "sharedIndex:", "  url: x", "b: 2" becomes "a: 1" and "b: 2".
    if (line.startsWith("sharedIndex:")) {
      sharedIndexSection = true
    } else if (!line.isBlank() && line.trimStart() == line) {
      sharedIndexSection = false
    }
    if (!sharedIndexSection) newIjYaml.appendLine(line)
  }
  return newIjYaml.toString()
}

private fun warmupRun(
  projectHome: Path,
  ijHome: Path,
  dataDir: Path,
  tempDir: Path,
  enableProjectSharedIndexes: Boolean,
): Pair<Duration, Path> {
  val executable = IntelliJ.fromLocallyInstalled(ijHome).toExecutable(downloadsDir(dataDir), unpacksDir(dataDir))
  // Only the baseline run gets the property that disables project index download; the shared run
  // uses empty JVM parameters.
  val options = IntelliJOptions(
    additionalJvmParameters = if (enableProjectSharedIndexes) emptyMap() else mapOf(
      "shared.indexes.project.download" to "false",
    ),
  )
  val runResult = runIntelliJ(
    executable,
    options,
    listOf("warmup", "--project-dir=${projectHome.absolutePathString()}"),
    Duration.ofMinutes(60),
    tempDir
  )
  runResult.checkSuccessful("project warmup")
  val logsDir = runResult.logsDir

  // The summed values are taken as nanoseconds, and the logs directory is returned so the caller
  // can inspect idea.log.
  return Duration.ofNanos(sumTotalUpdatingTime(findReportHtmlDir(logsDir))) to logsDir
}

/**
 * A plain substring search; a missing idea.log counts as no mention.
 */
private fun ideaLogMentionsProjectSharedIndexes(logsDir: Path) = logsDir.resolve("idea.log").let { ideaLog ->
  Files.exists(ideaLog) && ideaLog.readText().contains("ProjectIndexRequest")
}

private fun findReportHtmlDir(logsDir: Path): Path {
  val root = logsDir / "indexing-diagnostic"
  check(root.exists() && root.isDirectory()) {
    "Can not find indexing-diagnostic directory in ${logsDir.absolutePathString()}"
  }

  // A depth-1 walk includes root itself, so root counts as a candidate if it directly holds
  // report.html.
  val reportHtmlDirs = Files.walk(root, 1).use { paths ->
    paths.filter { it.isDirectory() }
      .filter { dir -> dir.listDirectoryEntries().any { entry -> entry.name == "report.html" } }
      .toList()
  }
  // Exactly one directory holding report.html is required; zero matches also fail this check.
  check(reportHtmlDirs.size == 1) {
    "There are several report.html directories in ${root.absolutePathString()}"
  }

  return reportHtmlDirs.single()
}

private fun sumTotalUpdatingTime(reportHtmlDir: Path): Long {
  // Captures the digits after each "totalUpdatingTime" key; every match in every file is added, so
  // files with 100, and 250 plus 50, give 400.
  val regex = """"totalUpdatingTime"\s*:\s*(\d+)""".toRegex()
  // Only files directly in the report directory whose names end in .json are read, and at least
  // one must exist.
  return Files.walk(reportHtmlDir, 1).use { paths -> paths.filter { it.name.endsWith(".json") }.toList() }
    .also { check(it.isNotEmpty()) {
      "Can not find diagnostic json files in ${reportHtmlDir.absolutePathString()}"
    } }
    .sumOf { jsonFile ->
      val matches = regex.findAll(jsonFile.readText()).toList()
      check(matches.isNotEmpty()) {
        "Can not find $regex in ${jsonFile.absolutePathString()}"
      }
      matches.sumOf { it.groupValues[1].toLong() }
    }
}
