/*
 * Builds project shared indexes with one or more IDE builds and can publish them to S3 or to a
 * local directory behind a base URL. Callers configure IDEs and settings through chained setters,
 * then call build or buildAndUpload. build probes each IDE for its weak version, groups IDEs by
 * that version, keeps one executable per group and runs it to dump the project's indexes.
 * buildAndUpload wraps build with a session id, checks every run, applies an incremental update
 * plan against the existing entries, optionally rebuilds the layout, and returns the feed URL.
 */
package com.intellij.indexing.shared.builder

import com.intellij.extras.common.process.execWithCode
import com.intellij.extras.runner.IntelliJExecutable
import com.intellij.extras.runner.IntelliJOptions
import com.intellij.extras.runner.runIntelliJ
import com.intellij.extras.runner.zipLogs
import com.intellij.indexing.shared.cdn.CdnContext
import com.intellij.indexing.shared.cdn.CdnEntry
import com.intellij.indexing.shared.cdn.CdnUpdatePlan
import com.intellij.indexing.shared.cdn.S3
import com.intellij.indexing.shared.cdn.createContext
import com.intellij.indexing.shared.cdn.listS3Indexes
import com.intellij.indexing.shared.cdn.updateS3Indexes
import com.intellij.indexing.shared.cdn.metadata.IndexEntryCompression
import com.intellij.indexing.shared.cdn.metadata.loadAdditionalHashProviders
import com.intellij.indexing.shared.cdn.rebuild.rebuildCdnLayout
import com.intellij.indexing.shared.cdn.upload.uploadNewEntries
import com.intellij.indexing.shared.local.createContext
import com.intellij.indexing.shared.local.listLocalIndexes
import com.intellij.indexing.shared.local.updateLocalIndexes
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.time.Instant
import kotlin.io.path.absolutePathString
import kotlin.io.path.readBytes
import kotlinx.coroutines.runBlocking

/**
 * Each setter returns this same instance; using appends to the IDE list, so repeated calls
 * accumulate IDEs rather than replacing them.
 */
class IntelliJSharedIndexesBuilder(
  private val downloads: Path,
  private val unpacks: Path,
  private val temp: Path,
  private val projectId: String,
  private val projectHome: Path
) {
  private val ijs: MutableList<IntelliJ> = mutableListOf()
  /**
   * The limit applies to each IDE dump run separately, not to the whole build.
   */
  private var timeout: Duration = Duration.ofMinutes(60)
  private var options = IntelliJOptions()
  /**
   * When null, no --compression argument is passed to the IDE.
   */
  private var compression: IndexEntryCompression? = null
  /**
   * When null, build asks git for the HEAD commit of projectHome instead.
   */
  private var commit: String? = null

  fun using(ij: IntelliJ) = apply { ijs.add(ij) }

  fun using(ijs: List<IntelliJ>) = apply { this.ijs.addAll(ijs) }

  fun timeout(timeout: Duration) = apply { this.timeout = timeout }

  fun options(options: IntelliJOptions) = apply { this.options = options }

  fun compression(compression: IndexEntryCompression) = apply { this.compression = compression }

  fun commit(commit: String?) = apply { this.commit = commit }

  /**
   * The current time in milliseconds becomes the session id that names the version-probe and
   * per-version output directories.
   */
  fun build(results: Path): List<IntelliJSharedIndexes.Result> {
    return build(results, System.currentTimeMillis())
  }

  /**
   * With the default predicate only the incremental update is applied and the CDN layout is never
   * rebuilt.
   */
  fun buildAndUpload(s3: S3, rebuildCdnIf: () -> Boolean = { false }): URL {
    return buildAndUpload(
      s3.createContext(),
      { s3.listS3Indexes() },
      { plan -> s3.updateS3Indexes(plan) },
      rebuildCdnIf
    )
  }

  fun buildAndUpload(baseDir: Path, baseUrl: String, rebuildCdnIf: () -> Boolean = { false }): URL {
    return buildAndUpload(
      baseUrl.createContext(),
      { baseDir.listLocalIndexes() },
      { plan -> baseDir.updateLocalIndexes(plan) },
      rebuildCdnIf
    )
  }

  /**
   * For example, three IDEs where two report weak version A and one reports B produce two dump
   * runs and two results, one per weak version.
   */
  private fun build(results: Path, sessionId: Long): List<IntelliJSharedIndexes.Result> {
    require(ijs.isNotEmpty()) { "There should be at least one IDE specified" }
    val weakVersionResults = temp.resolve("ij-version-$sessionId")
    val executables = ijs.map { it.toExecutable(downloads, unpacks) }
    val buildAndPayloads = executables
      .map { ExecutableAndPayload(it, IntelliJSharedIndexesVersionBuilder(downloads, unpacks, temp).using(it).options(options).build(weakVersionResults).single()) }
    // The version payload is replaced by the set of additional hash providers read from its
    // version directory.
    val groupedByWeakVersion = buildAndPayloads.groupBy({ it.payload.weakVersion }, { ExecutableAndPayload(it.ij, loadAdditionalHashProviders(it.payload.result)) })
    if (log.isDebugEnabled) {
      log.debug(groupedByWeakVersion.entries.joinToString("\n", "Build numbers grouped by weak version:\n") {
        "(${it.key}) = (${it.value.joinToString(", ") { ep -> ep.ij.idSafeBuildNumber }})"
      })
      log.debug(groupedByWeakVersion.entries.joinToString("\n", "Executables grouped by weak version:\n") {
        "(${it.key}) = (${it.value.map { ij -> ij.ij}.joinToString(", ", "[", "]") { ij -> "$ij (${ij.path})" }})"
      })
    }
    // Within each group, maxWith keeps the executable whose full build number ranks highest by
    // IntelliJBuildComparator. groupBy never produces an empty group, so maxWith has an element to
    // pick.
    val pickedRepresentativeGroupedByWeakVersion = groupedByWeakVersion
      .mapValues { it.value.maxWith(compareBy(IntelliJBuildComparator) { epl -> epl.ij.fullBuildNumber }) }
    log.info(pickedRepresentativeGroupedByWeakVersion.entries
      .joinToString("\n", "Weak version to selected executable:\n") {
        "(${it.key}) = ${it.value.ij} (${it.value.ij.path})"
      })
    // If no commit was set, getGitCommit runs again for each weak-version group.
    return pickedRepresentativeGroupedByWeakVersion.map { (weakVersion, executableAndPayload) ->
      val (exitCode, result) = executableAndPayload.dumpProjectSharedIndexes(
        weakVersion, projectId, projectHome, results.toAbsolutePath(), timeout, options, commit ?: getGitCommit(projectHome), compression, sessionId)
      IntelliJSharedIndexes.Result(weakVersion, executableAndPayload.ij, exitCode, result)
    }
  }

  private fun buildAndUpload(
    cdnContext: CdnContext,
    entries: suspend () -> List<CdnEntry>,
    update: (CdnUpdatePlan) -> Unit,
    rebuildCdnIf: () -> Boolean
  ): URL {
    val sessionId = System.currentTimeMillis()
    val resultsDir = temp.resolve("ij-indexes-$sessionId")
    val builds = build(resultsDir, sessionId)
    // Every result is checked before any index listing or upload begins.
    builds.forEach { it.checkSuccessful("shared indexes generation") }
    val newLocalEntries = builds.flatMap { it.result.listLocalIndexes(resultsDir) }
    // Remote entries are listed once here and compared with the new local entries to form the
    // plan.
    val plan = cdnContext.uploadNewEntries(newLocalEntries, runBlocking { entries() })
    plan.log("Incremental update plan")
    update(plan)
    if (rebuildCdnIf()) {
      // Entries are listed again after the incremental update, so the rebuild plan is computed
      // from the updated state.
      val rebuildPlan = cdnContext.rebuildCdnLayout(runBlocking { entries() })
      rebuildPlan.log("Rebuild plan")
      update(rebuildPlan)
    }
    return URL(cdnContext.getFeedUrl())
  }

  /**
   * Returns an empty set, with a warning, when the version JSON is missing or yields no providers.
   */
  private fun loadAdditionalHashProviders(versionDir: Path): Set<String> {
    val versionJson = versionDir.versionJson()
    return (if (Files.exists(versionJson)) versionJson.readBytes().loadAdditionalHashProviders() else null) ?: run {
      log.warn("Hash providers can not be read from ${versionJson.absolutePathString()}")
      emptySet()
    }
  }

  private fun getGitCommit(projectHome: Path): String? {
    val output = StringBuilder()
    val error = StringBuilder()
    // Runs git rev-parse HEAD in the project directory with a five-minute limit, collecting stdout
    // and stderr separately.
    val exitCode = execWithCode(
      "git-commit-get", projectHome, Duration.ofMinutes(5), null, listOf("git", "rev-parse", "HEAD"), null,
      { output.appendLine(it) },
      { error.appendLine(it) }
    )
    // A non-zero exit yields null, so the dump runs without a --commit argument.
    return if (exitCode != 0) {
      log.warn("Commit can not be received in $projectHome\nOutput: $output\nError: $error")
      null
    }else {
      output.toString().trim()
    }
  }

  private fun ExecutableAndPayload<Set<String>>.dumpProjectSharedIndexes(
    weakVersion: String,
    projectId: String,
    projectHome: Path,
    results: Path,
    timeout: Duration,
    opts: IntelliJOptions,
    commit: String?,
    compression: IndexEntryCompression?,
    sessionId: Long
  ): Pair<Int, Path> {
    // For weak version A and session 42, output goes to results/A-42 and scratch files to
    // temp/ij-tmp-A-42.
    val subdirName = "$weakVersion-$sessionId"
    val resultDir = results.resolve(subdirName)
    val tmp = temp.resolve("ij-tmp-$subdirName")
    val args = mutableListOf("dump-shared-index", "project", "--project-id=${projectId}", "--project-dir=${projectHome}", "--output=${resultDir}", "--temp=${tmp}")
    // Each hash provider becomes its own --additional-hash argument.
    payload.forEach {
      args.add("--additional-hash=$it")
    }
    if (commit != null) {
      args.add("--commit=${commit}")
    }
    if (compression != null) {
      args.add("--compression=${compression.type}")
    }
    val runResult = ij.runIntelliJ(
      opts,
      args,
      timeout,
      temp
    )
    // Logs are zipped beside the result directory whatever the exit code, and the exit code is
    // returned for the caller to judge.
    runResult.zipLogs(logZip(resultDir))
    return runResult.exitCode to resultDir
  }

  /**
   * Writes the counts at info level and each added or removed entry at debug level.
   */
  private fun CdnUpdatePlan.log(name: String) {
    log.info("$name: +${newEntries.size}, -${removeEntries.size}")
    newEntries.forEach { log.debug("+:  {}", it) }
    removeEntries.forEach { log.debug("-:  {}", it) }
  }

  // Only the key of this entry is used to resolve the project feed URL
  private fun CdnContext.getFeedUrl(): String {
    // The entry key is project/ followed by the project id; reading its length or timestamp
    // throws.
    return downloadUrl(object: CdnEntry {
      override val key: String = "project/${projectId}"
      override val contentLength: Long get() = error("Should not be used")
      override val timestamp: Instant get() = error("Should not be used")
      override fun toString(): String = "FakeFeedCdnEntry(key=$key)"
    })
  }

  /**
   * Pairs an executable with a payload: first the version builder's output, then the hash provider
   * set.
   */
  private data class ExecutableAndPayload<T>(
    val ij: IntelliJExecutable,
    val payload: T
  )
}
