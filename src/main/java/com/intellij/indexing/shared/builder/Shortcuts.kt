/*
 * Builds shared indexes with a locally installed IntelliJ, can serve them over HTTP, and can
 * measure how much they speed up a project warmup. The public entry points take their working and
 * server directories from a data directory, drive the IntelliJSharedIndexes builder, and print a
 * summary block. The boost measurement runs warmup twice: first without project shared indexes,
 * then with them, after building them, starting a local server on a daemon thread and pointing the
 * project yaml at that server. Timings are read from the diagnostic JSON files under the run's
 * indexing-diagnostic logs, and the shared-index-events.json file there is used to check each run.
 */
package com.intellij.indexing.shared.builder

import com.intellij.extras.common.toHumanFriendlyString
import com.intellij.extras.runner.IntelliJExecutable
import com.intellij.extras.runner.IntelliJOptions
import com.intellij.extras.runner.checkSuccessful
import com.intellij.extras.runner.runIntelliJ
import java.io.File
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.time.Duration
import kotlin.concurrent.thread
import kotlin.io.path.absolutePathString
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.streams.toList

/**
 * Builds only the version descriptor in a fresh temp directory, where single() throws unless the
 * build yields exactly one result, then prints the JSON text found at versionJson of that result.
 */
fun buildSharedIndexesVersion(ijHome: Path) {
  val tempDir = java.nio.file.Files.createTempDirectory("ij-version-${System.currentTimeMillis()}")
  val result = IntelliJSharedIndexes(tempDir)
    .version()
    .using(IntelliJ.fromLocallyInstalled(ijHome))
    .build(tempDir)
    .single()
  printSummaryPrefix()
  println(versionJson(result.result).readText())
}

private fun printSummaryPrefix() {
  println("=".repeat(20) + " SUMMARY " + "=".repeat(20))
}

const val DEFAULT_PORT = 25561

const val DEFAULT_DATA_DIR = "ij-shared-indexes-tool-data"

const val DEFAULT_HOST = "127.0.0.1"

/**
 * The base URL uses the same host and port that the server binds to afterwards, so the URL in the
 * printed yaml snippet points at this server; the server is started only after the summary is
 * printed.
 */
fun buildSharedIndexesAndStartServerOnThem(projectHome: Path,
                                           ijHome: Path,
                                           dataDir: Path = Paths.get(DEFAULT_DATA_DIR),
                                           port: Int = DEFAULT_PORT,
                                           host: String = DEFAULT_HOST) {
  val (url, serverDir) = buildSharedIndexesForServer(projectHome, ijHome, "http://$host:$port", dataDir)

  printSummaryPrefix()
  println("Put the following lines into ${intellijYaml(projectHome)}:\n" +
          sharedIndexesConfigurationForIntelliJYaml(url))

  startServerOnLocalIndexes(serverDir, port, host)
}

/**
 * Same build as above but with a caller-supplied base URL; no server is started, so the caller
 * must serve the content of serverDir at that URL.
 */
fun buildSharedIndexes(projectHome: Path,
                       ijHome: Path,
                       baseUrl: String,
                       dataDir: Path = Paths.get(DEFAULT_DATA_DIR)) {
  val (url, serverDir) = buildSharedIndexesForServer(projectHome, ijHome, baseUrl, dataDir)

  printSummaryPrefix()
  println("Upload content of ${serverDir.absolutePathString()} (not the directory itself) to your S3 or file server")
  println("Put the following lines into ${intellijYaml(projectHome)}:\n" +
          sharedIndexesConfigurationForIntelliJYaml(url))
}

/**
 * Returns the URL from the build together with serverDir, which the public callers destructure.
 */
private fun buildSharedIndexesForServer(projectHome: Path,
                                        ijHome: Path,
                                        baseUrl: String,
                                        dataDir: Path): Pair<URL, Path> {
  val tempDir = tempDir(dataDir)
  val serverDir = serverDir(dataDir)

  return buildSharedIndexesForServer(projectHome, ijHome, baseUrl, tempDir, serverDir) to serverDir
}

/**
 * createDirectories makes sure serverDir exists before the upload and returns the same path, so it
 * can be passed inline.
 */
private fun buildSharedIndexesForServer(projectHome: Path,
                                        ijHome: Path,
                                        baseUrl: String,
                                        tempDir: Path,
                                        serverDir: Path): URL =
  IntelliJSharedIndexes(tempDir)
    .project(projectHome)
    .using(IntelliJ.fromLocallyInstalled(ijHome))
    .buildAndUpload(serverDir.createDirectories(), baseUrl)

/**
 * With defaults, this serves the same directory that the build functions fill when they use the
 * default data dir.
 */
fun startServerOnLocalIndexes(serverDir: Path = serverDir(Paths.get(DEFAULT_DATA_DIR)),
                              port: Int = DEFAULT_PORT,
                              host: String = DEFAULT_HOST) {
  com.intellij.indexing.shared.server.startServerOnLocalIndexes(serverDir.createDirectories(), port, host)
}

/**
 * The yaml text is read before anything changes, and the finally block restores it, or deletes the
 * file if there was none, even when a warmup or the build throws.
 */
fun measureSharedIndexesBoost(projectHome: Path,
                              ijHome: Path,
                              dataDir: Path = Paths.get(DEFAULT_DATA_DIR),
                              port: Int = DEFAULT_PORT,
                              host: String = DEFAULT_HOST) {
  val ijYaml = intellijYaml(projectHome)

  val ijYamlBackup = if (ijYaml.exists()) ijYaml.readText() else null
  try {
    measureSharedIndexesBoost(projectHome, ijHome, { url ->
      log.info("Overwriting ${ijYaml.absolutePathString()}")
      // Any existing sharedIndex section is cut before the new configuration is appended, so the
      // file ends up with one such section; with no earlier file, the new configuration is the
      // whole content.
      val currentIjYaml = ijYamlBackup?.let { cutSharedIndexSection(it) } ?: ""
      ijYaml.writeText(currentIjYaml + sharedIndexesConfigurationForIntelliJYaml(url))
    }, dataDir, port, host)
  } finally {
    try {
      if (ijYamlBackup == null) {
        // was no ij yaml before, delete then
        log.info("Deleting ${ijYaml.absolutePathString()}")
        ijYaml.deleteIfExists()
      } else {
        // was ij yaml with some other stuff
        log.info("Restoring ${ijYaml.absolutePathString()}")
        ijYaml.writeText(ijYamlBackup)
      }
    }
    catch (e: Throwable) {
      // A revert failure is only logged, so it does not replace an exception thrown by the
      // measurement itself.
      log.warn("Failure on ${ijYaml.absolutePathString()} reverting", e)
    }
  }
}

/**
 * The order is required: the baseline warmup runs before the indexes are built and before the yaml
 * points at them; the server runs on a daemon thread so it does not keep the JVM alive; the yaml
 * is updated before the second warmup so that run can download the project indexes.
 */
private fun measureSharedIndexesBoost(projectHome: Path,
                                      ijHome: Path,
                                      // this function used to disconnect measureSharedIndexesBoost from .intellij.yml
                                      // logic to save backups
                                      ijYamlUpdater: (URL) -> Unit,
                                      dataDir: Path,
                                      port: Int,
                                      host: String) {
  val tempDir = tempDir(dataDir)
  val (noSharedIndexesTime, noSharedIndexesLogsDir) = warmupRun(projectHome, ijHome, dataDir, tempDir, false)
  // only bundled indexes are allowed in this run; a failed verification only logs a warning
  runCatching { checkNoSharedIndexesRun(noSharedIndexesLogsDir) }.onFailure { log.warn("No shared indexes run can not be verified", it) }

  val serverDir = serverDir(dataDir)
  val url = buildSharedIndexesForServer(projectHome, ijHome, "http://$host:$port", tempDir, serverDir)

  thread(isDaemon = true, name = "Local Indexes Server Thread") {
    startServerOnLocalIndexes(serverDir, port, host)
  }

  ijYamlUpdater.invoke(url)

  val (sharedIndexesTime, sharedIndexesLogsDir) = warmupRun(projectHome, ijHome, dataDir, tempDir, true)
  runCatching { checkSharedIndexesRun(sharedIndexesLogsDir) }.onFailure { log.warn("Shared indexes run can not be verified", it) }

  printSummaryPrefix()
  println(
    """
`No project shared indexes` vs `project shared indexes` from $url: ${noSharedIndexesTime.toHumanFriendlyString()} vs ${sharedIndexesTime.toHumanFriendlyString()}.
Boost depends on a project size and a proper configuration.
If speed up is not good enough, please submit a support request https://intellij-support.jetbrains.com/hc/en-us with logs attached:
${noSharedIndexesLogsDir.absolutePathString()}
${sharedIndexesLogsDir.absolutePathString()}
""".trimIndent())
}

// Removes the top-level sharedIndex section (and its indented lines) from the yaml text
internal fun cutSharedIndexSection(ijYaml: String): String {
  val newIjYaml = StringBuilder()
  var sharedIndexSection = false
  // Example: "a: 1\nsharedIndex:\n  project: x\nb: 2" gives "a: 1\nb: 2\n"; every kept line gets a
  // newline, including a final empty line produced by a trailing newline.
  for (line in ijYaml.lines()) {
    if (line.startsWith("sharedIndex:")) {
      sharedIndexSection = true
    } else if (line.isNotBlank() && line.trimStart() == line) { // the line is with zero indentation, the section is over
      sharedIndexSection = false
    }

    if (!sharedIndexSection) {
      newIjYaml.append(line).append('\n')
    }
  }
  return newIjYaml.toString()
}

/**
 * Runs IntelliJ's warmup command on the project with a 60-minute limit. Only the project
 * shared-index download depends on the flag; the jdk, maven, php and python downloads are always
 * off, so the two measured runs differ only in project indexes. Returns the summed indexing time
 * and the logs directory.
 */
private fun warmupRun(projectHome: Path,
                      ijHome: Path,
                      dataDir: Path,
                      tempDir: Path,
                      enableProjectSharedIndexes: Boolean): Pair<Duration, Path> {
  val executable =
    IntelliJ
      .fromLocallyInstalled(ijHome)
      .toExecutable(downloadsDir(dataDir), unpacksDir(dataDir))

  val options = IntelliJOptions(
    systemPropertiesToAdd = mapOf(
      "shared.indexes.project.download" to "$enableProjectSharedIndexes",
      "shared.indexes.jdk.download" to "false",
      "shared.indexes.maven.download" to "false",
      "shared.indexes.php.download" to "false",
      "shared.indexes.python.download" to "false"
    )
  )
  val runResult = runIntelliJ(
    intellij = executable,
    options = options,
    args = listOf("warmup", "--project-dir=${projectHome.absolutePathString()}"),
    timeout = Duration.ofMinutes(60),
    tempDir = tempDir
  )

  // A failed run stops here, before any diagnostic files are read.
  runResult.checkSuccessful("project warmup")

  val logsDir = runResult.logsDir
  return Duration.ofNanos(sumTotalUpdatingTime(findReportHtmlDir(logsDir))) to logsDir
}

/**
 * Files.walk with depth 1 looks at the indexing-diagnostic directory itself and its direct
 * subdirectories, keeping those that hold a report.html; zero or several matches throw
 * IllegalStateException.
 */
private fun findReportHtmlDir(logsDir: Path): Path {
  val root = findIndexingDiagnostic(logsDir)

  val isDirectoryPredicate = { path: Path -> path.isDirectory() }
  val containsReportHtmlPredicate = { path: Path -> path.listDirectoryEntries().any { it.name == "report.html" } }

  val reportHtmlDirs = Files.walk(root, 1).use { paths ->
    paths.filter(isDirectoryPredicate)
      .filter(containsReportHtmlPredicate)
      .toList()
  }

  if (reportHtmlDirs.size != 1) {
    throw IllegalStateException("There are several report.html directories in ${root.absolutePathString()}")
  }

  return reportHtmlDirs.single()
}

private fun sumTotalUpdatingTime(reportHtmlDir: Path): Long {
  // Both keys are summed over every match in every diagnostic-*.json file, in nanoseconds, as converted by
  // Duration.ofNanos in warmupRun. Example: values 2000000000 and 500000000 give 2.5 s.
  val regex = Regex("\"(totalUpdatingTime|totalWallTimeWithPauses)\"\\s*:\\s*(\\d+)")

  val jsonFilePredicate = { path: Path -> path.isRegularFile() && path.name.startsWith("diagnostic-") && path.name.endsWith(".json") }

  // Only files directly inside the report directory are considered, not nested ones.
  val diagnosticsFiles = Files.walk(reportHtmlDir, 1).use { paths ->
    paths.filter(jsonFilePredicate)
      .toList()
  }

  if (diagnosticsFiles.isEmpty()) {
    throw IllegalStateException("Can not find diagnostic json files in ${reportHtmlDir.absolutePathString()}")
  }

  var result = 0L
  // Every diagnostic file must contain at least one match, otherwise the whole measurement fails;
  // the matches of all files are added together.
  for (json in diagnosticsFiles) {
    result += regex.findAll(json.readText())
      .toList()
      .takeIf { matches -> !matches.isEmpty() }
      ?.sumOf { it.groupValues[2].toLong() }
      ?: throw IllegalStateException("Can not find $regex in ${json.absolutePathString()}")
  }
  return result
}

/**
 * Fails fast when logsDir/indexing-diagnostic is missing or is not a directory, so callers can
 * resolve files under it.
 */
private fun findIndexingDiagnostic(logsDir: Path): Path =
  logsDir.resolve("indexing-diagnostic").let { root ->
    if (!root.exists() || !root.isDirectory()) {
      throw IllegalStateException("Can not find indexing-diagnostic directory in ${logsDir.absolutePathString()}")
    }

    root
  }

/**
 * Passes when there is no events file, when no events are parsed, or when every event has kind
 * "bundled"; any other kind fails through error(). Two or more events files also fail, inside
 * getSharedIndexEvents.
 */
fun checkNoSharedIndexesRun(logsDir: Path) {
  val files = collectSharedIndexEventsFiles(logsDir)
  if (files.isEmpty()) return
  val kinds = getSharedIndexEvents(files).map { it.kind }.toSet()
  if (kinds.isNotEmpty() && kinds != setOf("bundled")) error("`No project shared indexes` run must not use any kind of shared indexes, " +
                                                             "see logs in ${logsDir.toAbsolutePath()}")
}

/**
 * Bundled events are ignored. Any other event must either have kind "project", whose chunk id is
 * recorded, or be an "attached" event for a chunk id recorded earlier; at least one project event
 * is required. Example: a project event for c1 followed by an attached jdk event for c1 passes,
 * while an attached event for c2 fails.
 */
fun checkSharedIndexesRun(logsDir: Path) {
  val files = collectSharedIndexEventsFiles(logsDir)
  val projectChunkIds = mutableSetOf<String>()
  // The set keeps the order in which events appear in the file, so a project event must come
  // before the attached events that refer to it.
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
  if (projectChunkIds.isEmpty()) error("`Project shared indexes` run must use them, see logs in ${logsDir.toAbsolutePath()}")
}

/**
 * walkTopDown counts the indexing-diagnostic directory as depth 0, so files up to two levels below
 * it are matched by exact name.
 */
private fun collectSharedIndexEventsFiles(logsDir: Path): List<File> {
  val sharedIndexEventsJson = "shared-index-events.json"
  return findIndexingDiagnostic(logsDir)
    .toFile()
    .walkTopDown()
    .maxDepth(2)
    .filter { it.name == sharedIndexEventsJson }
    .toList()
}

private fun getSharedIndexEvents(files: List<File>): Set<SharedIndexEvent> {
  // Exactly one events file is accepted; none or several throw.
  if (files.size != 1) error("There is no or more than one shared index events file: $files")
  return getSharedIndexEvents(files.single().toPath())
}

private fun getSharedIndexEvents(json: Path): Set<SharedIndexEvent> {
  // DOT_MATCHES_ALL with the lazy .*? lets a match span lines. Each match takes an @type, then the
  // next kind, then the next chunkUniqueId, in that order, so fields written in another order are
  // not matched. Identical events collapse into one in the set.
  return Regex(""""@type"\s*:\s*"(\w+)",.*?"kind"\s*:\s*"(\w+)",.*?"chunkUniqueId"\s*:\s*"(.+?)"""", RegexOption.DOT_MATCHES_ALL)
    .findAll(json.readText()).map { SharedIndexEvent(type = it.groupValues[1], kind = it.groupValues[2], chunkUniqueId = it.groupValues[3]) }.toSet()
}
