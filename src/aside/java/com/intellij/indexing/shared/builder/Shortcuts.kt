/*
 * Drives a locally installed IntelliJ to build shared indexes for a project or an IDE version, to
 * serve them over HTTP, and to measure how much they speed up project warmup. Builds go through an
 * IntelliJSharedIndexes chain: pick the target, choose the IDE with using, then call build or
 * buildAndUpload. Measuring runs warmup twice. The first run has project index download off. Then
 * indexes are built into the server directory, a local server is started, the project's yaml
 * config is pointed at it, and warmup runs again with download on. Each run's time comes from
 * numbers summed out of indexing diagnostic JSON in its logs, and shared-index-events.json is
 * checked to see whether project indexes were used.
 */
package com.intellij.indexing.shared.builder

import com.intellij.extras.common.toHumanFriendlyString
import com.intellij.extras.runner.IntelliJOptions
import com.intellij.extras.runner.checkSuccessful
import com.intellij.extras.runner.runIntelliJ
import com.intellij.indexing.shared.server.startServerOnLocalIndexes as startServerOnLocalIndexesApp
import java.io.File
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import kotlin.concurrent.thread
import kotlin.io.path.absolutePathString
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.streams.toList

fun buildSharedIndexesVersion(ijHome: Path) {
  val tempDir = Files.createTempDirectory("ij-version-${System.currentTimeMillis()}")

  // single() throws unless the build yields exactly one result, whose version JSON is then
  // printed.
  val result = IntelliJSharedIndexes(tempDir)
    .version()
    .using(IntelliJ.fromLocallyInstalled(ijHome))
    .build(tempDir)
    .single()
  
  printSummaryPrefix()

  println(versionJson(result.result).readText())
}

private fun printSummaryPrefix() {
  println("${"=".repeat(20)} SUMMARY ${"=".repeat(20)}")
}

const val DEFAULT_PORT = 25561
const val DEFAULT_DATA_DIR = "ij-shared-indexes-tool-data"
const val DEFAULT_HOST = "127.0.0.1"

fun buildSharedIndexes(projectHome: Path,
                       ijHome: Path,
                       baseUrl: String,
                       dataDir: Path = Path.of(DEFAULT_DATA_DIR)) {
  // Temp and server directories both live under dataDir, so repeated runs with the same dataDir
  // reuse them.
  val tempDir = tempDir(dataDir)
  val serverDir = serverDir(dataDir)

  val url = buildSharedIndexesForServer(projectHome, ijHome, baseUrl, tempDir, serverDir)

  printSummaryPrefix()
  println("""Upload content of ${serverDir.toAbsolutePath()} (not the directory itself) to your S3 or file server""")
  println("""Put the following lines into ${intellijYaml(projectHome)}:
${sharedIndexesConfigurationForIntelliJYaml(url)}""")
}

/**
 * The server directory is created before upload, and the returned URL is what later goes into the
 * yaml shared index configuration.
 */
private fun buildSharedIndexesForServer(projectHome: Path,
                                        ijHome: Path,
                                        baseUrl: String,
                                        tempDir: Path,
                                        serverDir: Path) =
  IntelliJSharedIndexes(tempDir)
    .project(projectHome)
    .using(IntelliJ.fromLocallyInstalled(ijHome))
    .buildAndUpload(serverDir.createDirectories(), baseUrl)

fun startServerOnLocalIndexes(serverDir: Path = serverDir(Path.of(DEFAULT_DATA_DIR)),
                              port: Int = DEFAULT_PORT,
                              host: String = DEFAULT_HOST) {
  // Creates the directory first so the server can be started against a fresh data directory.
  startServerOnLocalIndexesApp(serverDir.createDirectories(), port, host)
}

fun measureSharedIndexesBoost(projectHome: Path,
                              ijHome: Path,
                              dataDir: Path = Path.of(DEFAULT_DATA_DIR),
                              port: Int = DEFAULT_PORT,
                              host: String = DEFAULT_HOST) {
  val ijYaml = intellijYaml(projectHome)
  // A null backup means the file did not exist, and the finally block then deletes the file
  // instead of restoring it.
  val ijYamlBackup = if (ijYaml.exists()) ijYaml.readText() else null
  try {
    measureSharedIndexesBoost(projectHome, ijHome, { url ->
      log.info("Overwriting ${ijYaml.toAbsolutePath()}")
      // Any existing sharedIndex section is removed before the new one is appended, so the key
      // does not appear twice.
      val newIjYaml = if (ijYamlBackup != null) cutSharedIndexSection(ijYamlBackup) else ""
      ijYaml.writeText(newIjYaml + sharedIndexesConfigurationForIntelliJYaml(url))
    }, dataDir, port, host)
  }
  finally {
    // Wrapped so that a failed revert is only logged and does not replace an exception thrown by
    // the measurement.
    runCatching {
      if (ijYamlBackup == null) {
        log.info("Deleting ${ijYaml.toAbsolutePath()}")
        ijYaml.deleteIfExists()
      }
      else {
        log.info("Restoring ${ijYaml.toAbsolutePath()}")
        ijYaml.writeText(ijYamlBackup)
      }
    }.onFailure { log.warn("Failure on ${ijYaml.toAbsolutePath()} reverting", it) }
  }
}

private fun measureSharedIndexesBoost(projectHome: Path,
                                      ijHome: Path,
                                      ijYamlUpdater: (URL) -> Unit,
                                      dataDir: Path,
                                      port: Int,
                                      host: String) {
  val tempDir = tempDir(dataDir)
  // The baseline runs before the server starts and before the yaml is rewritten, so it cannot pick
  // up project indexes.
  val noSharedIndexes = warmupRun(projectHome, ijHome, dataDir, tempDir, enableProjectSharedIndexes = false)
  // A verification failure only logs a warning, and the timing comparison is still printed.
  runCatching { checkNoSharedIndexesRun(noSharedIndexes.second) }.onFailure { log.warn("No shared indexes run can not be verified", it) }
  val serverDir = serverDir(dataDir)
  val serverUrl = "http://$host:$port"
  val url = buildSharedIndexesForServer(projectHome, ijHome, serverUrl, tempDir, serverDir)
  // A daemon thread does not keep the JVM alive, so the process can exit without stopping the
  // server explicitly.
  thread(isDaemon = true, name = "Local Indexes Server Thread") {
    startServerOnLocalIndexes(serverDir, port, host)
  }
  ijYamlUpdater(url)
  val sharedIndexes = warmupRun(projectHome, ijHome, dataDir, tempDir, enableProjectSharedIndexes = true)
  runCatching { checkSharedIndexesRun(sharedIndexes.second) }.onFailure { log.warn("Shared indexes run can not be verified", it) }

  printSummaryPrefix()
  println("`No project shared indexes` vs `project shared indexes` from $url: ${noSharedIndexes.first.toHumanFriendlyString()} vs ${sharedIndexes.first.toHumanFriendlyString()}.\n" +
          "Boost depends on a project size and a proper configuration.\n" +
          "If speed up is not good enough, please submit a support request https://intellij-support.jetbrains.com/hc/en-us with logs attached:\n" +
          "${noSharedIndexes.second.toAbsolutePath()}\n" +
          sharedIndexes.second.toAbsolutePath().toString())
}

/**
 * Drops the top-level sharedIndex block and every indented line under it. For "a: 1",
 * "sharedIndex:", "  project: x", "b: 2", the output is "a: 1\nb: 2\n". Blank lines keep the
 * current state, and every kept line gets a newline.
 */
private fun cutSharedIndexSection(ijYaml: String): String {
  val newIjYaml = StringBuilder()
  var sharedIndexSection = false
  for (line in ijYaml.lines()) {
    if (line.startsWith("sharedIndex:")) {
      sharedIndexSection = true
    }
    else if (!line.isBlank() && line.trimStart() == line) { // other section
      sharedIndexSection = false
    }
    if (!sharedIndexSection) newIjYaml.append(line).appendLine()
  }
  return newIjYaml.toString()
}

private fun warmupRun(projectHome: Path,
                      ijHome: Path,
                      dataDir: Path,
                      tempDir: Path,
                      enableProjectSharedIndexes: Boolean): Pair<Duration, Path> {
  // Every download flag except the project one is forced off, so the project flag is the only
  // option that differs between the two runs.
  val executable = IntelliJ.fromLocallyInstalled(ijHome).toExecutable(downloadsDir(dataDir), unpacksDir(dataDir))
  val options = IntelliJOptions(
    additionalVmOptions = mapOf(
      "shared.indexes.project.download" to enableProjectSharedIndexes.toString(),
      "shared.indexes.jdk.download" to false.toString(),
      "shared.indexes.maven.download" to false.toString(),
      "shared.indexes.php.download" to false.toString(),
      "shared.indexes.python.download" to false.toString(),
    ))
  val runResult = executable.runIntelliJ(options, listOf("warmup", "--project-dir=${projectHome.absolutePathString()}"), timeout = Duration.ofMinutes(60), tempDir, waitEndOfLogging = true, null)
  runResult.checkSuccessful("project warmup")
  val logsDir = runResult.logsDir
  // The summed diagnostic values are treated as nanoseconds, and the logs directory is returned
  // for later event checks and the summary.
  return Duration.ofNanos(sumTotalUpdatingTime(findReportHtmlDir(logsDir))) to logsDir
}

/**
 * Depth 1 also visits the root itself, so a report.html directly in indexing-diagnostic counts.
 * Exactly one matching directory is required.
 */
private fun findReportHtmlDir(logsDir: Path): Path {
  val root = findIndexingDiagnostic(logsDir)
  val reportHtmlDirs = Files.walk(root, 1).use { paths ->
    paths.filter(Files::isDirectory).filter { subdir ->
      Files.walk(subdir, 1).use { entries -> entries.anyMatch { it.name == "report.html" } }
    }.toList()
  }
  if (reportHtmlDirs.size != 1) error("There are several report.html directories in ${root.toAbsolutePath()}")
  return reportHtmlDirs.single()
}

private fun sumTotalUpdatingTime(reportHtmlDir: Path): Long {
  // Both keys are counted. A file with totalUpdatingTime 100 and totalWallTimeWithPauses 50
  // contributes 150.
  val regex = Regex(""""(totalUpdatingTime|totalWallTimeWithPauses)"\s*:\s*(\d+)""")
  // Only direct children named diagnostic-*.json are read, and each must contain at least one
  // match.
  val files = Files.walk(reportHtmlDir, 1).use { paths -> paths.filter { it.name.startsWith("diagnostic-") && it.name.endsWith(".json") }.toList() }
  if (files.isEmpty()) error("Can not find diagnostic json files in ${reportHtmlDir.toAbsolutePath()}")
  return files.sumOf { file ->
    val matches = regex.findAll(file.readText()).toList()
    if (matches.isEmpty()) error("Can not find $regex in ${file.toAbsolutePath()}")
    matches.sumOf { it.groupValues[2].toLong() }
  }
}

private fun findIndexingDiagnostic(logsDir: Path) = logsDir.resolve("indexing-diagnostic").also { root ->
  if (!root.exists() || !root.isDirectory()) error("Can not find indexing-diagnostic directory in ${logsDir.toAbsolutePath()}")
}

/**
 * A missing events file passes. Otherwise the events may be only of kind bundled, or there may be
 * none at all.
 */
fun checkNoSharedIndexesRun(logsDir: Path) {
  val files = collectSharedIndexEventsFiles(logsDir)
  if (files.isEmpty()) return
  val kinds = getSharedIndexEvents(files).map { it.kind }.toSet()
  if (kinds.isNotEmpty() && kinds != setOf("bundled")) error("`No project shared indexes` run must not use any kind of shared indexes, " +
                                                             "see logs in ${logsDir.toAbsolutePath()}")
}

/**
 * Bundled events are skipped, and project events record their chunk ids. Any other kind is
 * accepted only as an attached event whose chunk id was already recorded, so event order matters.
 */
fun checkSharedIndexesRun(logsDir: Path) {
  val files = collectSharedIndexEventsFiles(logsDir)
  val projectChunkIds = mutableSetOf<String>()
  for (event in getSharedIndexEvents(files)) {
    if (event.kind == "bundled") continue
    if (event.kind == "project") {
      projectChunkIds += event.chunkUniqueId
    }
    else if (!(event.type == "attached" && projectChunkIds.contains(event.chunkUniqueId))) {
      error("`Project shared indexes` run must use them, " +
            "see logs in ${logsDir.toAbsolutePath()}")
    }
  }
  // At least one project event is required.
  if (projectChunkIds.isEmpty()) error("`Project shared indexes` run must use them, see logs in ${logsDir.toAbsolutePath()}")
}

private fun collectSharedIndexEventsFiles(logsDir: Path): List<File> {
  val sharedIndexEventsJson = "shared-index-events.json"
  val file = findIndexingDiagnostic(logsDir).toFile()
  // maxDepth 2 searches indexing-diagnostic, its children and its grandchildren.
  return file.walkTopDown().maxDepth(2).filter { it.name == sharedIndexEventsJson }.toList()
}

private fun getSharedIndexEvents(files: List<File>): Set<SharedIndexEvent> {
  if (files.size != 1) error("There is no or more than one shared index events file: $files")
  return getSharedIndexEvents(files.single().toPath())
}

private fun getSharedIndexEvents(json: Path): Set<SharedIndexEvent> {
  // DOT_MATCHES_ALL lets the lazy gaps cross lines. Fields must appear in the order @type, kind,
  // chunkUniqueId, and a comma must follow the first two values. The set drops identical events
  // but keeps first-match order.
  return Regex(""""@type"\s*:\s*"(\w+)",.*?"kind"\s*:\s*"(\w+)",.*?"chunkUniqueId"\s*:\s*"(.+?)"""", RegexOption.DOT_MATCHES_ALL)
    .findAll(json.readText()).map { SharedIndexEvent(type = it.groupValues[1], kind = it.groupValues[2], chunkUniqueId = it.groupValues[3]) }.toSet()
}
