/*
 * Builds shared indexes for one project with one or more IDE executables and publishes them to S3
 * or a local directory. The fluent setters fill mutable state (IDE list, timeout, options,
 * compression, commit, config-directory flag), which must be set before one of the public
 * `buildAndUpload` calls reads it. `build` first runs a version probe on every executable and
 * groups the executables by weak version. It then keeps the highest build in each group and runs
 * `dump-shared-index project` once per group. The successful outputs are listed as CDN entries,
 * merged into the existing storage through an incremental update plan and an optional rebuild
 * plan, and the project feed URL is returned.
 */
package com.intellij.indexing.shared.builder

import com.intellij.extras.common.http.closeClient
import com.intellij.extras.common.http.newClient
import com.intellij.extras.common.process.ProcessTimeoutException
import com.intellij.extras.common.process.execWithCode
import com.intellij.extras.common.toHumanFriendlyString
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
import com.intellij.indexing.shared.cdn.snapshot.buildCdnSnapshot
import com.intellij.indexing.shared.cdn.upload.uploadNewEntries
import com.intellij.indexing.shared.local.LocalDiskEntry
import com.intellij.indexing.shared.local.createContext
import com.intellij.indexing.shared.local.listLocalIndexes
import com.intellij.indexing.shared.local.updateLocalIndexes
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import java.net.URL
import java.nio.file.Path
import java.time.Duration
import java.time.Instant
import kotlin.io.path.absolute
import kotlin.io.path.absolutePathString
import kotlin.io.path.exists
import kotlin.io.path.name
import kotlin.io.path.readBytes

/**
 * `downloads` and `unpacks` are handed to executable resolution and the version builder; `temp` is
 * the root for result, version-probe, IDE-temp and log directories.
 */
class IntelliJSharedIndexesBuilder internal constructor(
  private val downloads: Path,
  private val unpacks: Path,
  private val temp: Path,
  private val projectId: String,
  private val projectHome: Path,
) {
  /**
   * Only appended to by `using`; `build` fails with IllegalArgumentException while it is empty.
   */
  private val ijs = mutableListOf<IntelliJ>()
  private var timeout = DEFAULT_TIMEOUT
  private var options = IntelliJOptions()
  /**
   * Null means no `--compression` argument is passed, leaving the choice to the IDE.
   */
  private var compression: IndexEntryCompression? = null
  /**
   * Null makes `build` ask git for the project's HEAD commit; an explicit value skips git
   * entirely.
   */
  private var commit: String? = null
  private var defaultConfigDirectory = true

  /**
   * Adds rather than replaces, so repeated calls accumulate IDEs; duplicates collapse later when
   * executables are grouped by weak version.
   */
  fun using(ij: IntelliJ) = apply { ijs.add(ij) }

  fun using(ijs: List<IntelliJ>) = apply { this.ijs.addAll(ijs) }

  fun timeout(timeout: Duration) = apply { this.timeout = timeout }

  fun options(options: IntelliJOptions) = apply { this.options = options }

  fun compression(compression: IndexEntryCompression) = apply { this.compression = compression }

  fun commit(commit: String?) = apply { this.commit = commit }

  /**
   * Disables using the default config directory when running the IDE.
   */
  fun doNotUseDefaultConfigDirectory() = apply { defaultConfigDirectory = false }

  /**
   * The S3 variant lists existing indexes from the bucket and applies both update plans there; the
   * expiration days are visible to the code through a JVM system property only for the duration of
   * this call.
   */
  fun buildAndUpload(
    s3: S3,
    rebuildCdnIf: () -> Boolean = { true },
    projectIndexesExpirationInDays: Int = 30,
  ): URL =
    prepareConfiguration(projectIndexesExpirationInDays) {
      buildAndUpload(
        cdnContext = createContext(s3),
        entries = { s3.listS3Indexes() },
        update = { s3.updateS3Indexes(it) },
        rebuildCdnIf = rebuildCdnIf
      )
    }

  /**
   * Local-directory variant: `baseDir` holds the published files, while `baseUrl` only shapes the
   * download URLs, including the returned feed URL.
   */
  fun buildAndUpload(
    baseDir: Path,
    baseUrl: String,
    rebuildCdnIf: () -> Boolean = { true },
    projectIndexesExpirationInDays: Int = 30,
  ): URL =
    prepareConfiguration(projectIndexesExpirationInDays) {
      buildAndUpload(
        cdnContext = createContext(baseUrl),
        entries = { baseDir.listLocalIndexes() },
        update = { baseDir.updateLocalIndexes(it) },
        rebuildCdnIf = rebuildCdnIf
      )
    }
  
  /**
   * Runs the same build, then POSTs each shared index as a three-part multipart form (`ijx`,
   * `metadata`, `sha256`); the response is only printed, so a rejected upload does not stop the
   * loop.
   */
  private fun buildAndUploadToIDEServices(serverUrl: String, token: String? = null) {
    val sessionId = System.currentTimeMillis()
    val resultsDir = temp.resolve("ij-indexes-$sessionId")

    val indexes = build(resultsDir, sessionId)

    indexes.forEach { it.checkSuccessful("shared indexes generation") }
    val newLocalEntries: List<CdnEntry> = indexes.flatMap { it.result.listLocalIndexes(resultsDir) }
    val allEntries = buildCdnSnapshot(newLocalEntries)
    // Every part must be a LocalDiskEntry, since the form bodies are read straight from files; any
    // other entry type aborts with IllegalArgumentException.
    for (sharedEntry in allEntries.sharedIndexes) {
      val ijx = when (val e = sharedEntry.indexEntry) {
        is LocalDiskEntry -> e
        else -> throw IllegalArgumentException("It is only possible to upload local entries, but was: " + e)
      }
      val metadata = when (val e = sharedEntry.metadataEntry) {
        is LocalDiskEntry -> e
        else -> throw IllegalArgumentException("It is only possible to upload local entries, but was: $e")
      }
      val sha256 = when (val e = sharedEntry.sha256Entry) {
        is LocalDiskEntry -> e
        else -> throw IllegalArgumentException("It is only possible to upload local entries, but was: $e")
      }

      // A fresh client per entry, closed in `finally` even when the request throws.
      val client = newClient()

      try {
        val body = MultipartBody.Builder()
          .setType(MultipartBody.FORM)
          .addFormDataPart("ijx", ijx.path.name, ijx.path.toFile().asRequestBody(sharedEntry.compression.contentType.toMediaType()))
          .addFormDataPart("metadata", metadata.path.name, metadata.path.toFile().asRequestBody("application/json".toMediaType()))
          .addFormDataPart("sha256", sha256.path.name, sha256.path.toFile().asRequestBody("text/plain".toMediaType()))
          .build()

        // Trimming trailing slashes keeps exactly one slash before `api`, whether or not
        // `serverUrl` ends in "/".
        val reqBuilder = Request.Builder()
          .url(serverUrl.trimEnd('/') + "/api/shared-indexes-upload")

        if (!token.isNullOrBlank()) {
          reqBuilder.header("Authorization", "Bearer " + token)
        }

        val request = reqBuilder
          .post(body)
          .build()

        val resp = client.newCall(request).execute()
        println("Response: ${resp.code} ${resp.body?.string()}")
      } finally {
        closeClient(client)
      }
    }
  }

  private fun build(results: Path, sessionId: Long): List<IntelliJSharedIndexes.Result> {
    require(ijs.isNotEmpty()) { "There should be at least one IDE specified" }

    val weakVersionResults = temp.resolve("ij-version-$sessionId")

    // Each IDE gets its own version builder writing into the shared probe directory; `single()`
    // throws unless the probe yields exactly one result per executable.
    val versions = ijs.map { ij -> ij.toExecutable(downloads, unpacks) }.map { executable ->
      val builder = IntelliJSharedIndexesVersionBuilder(downloads, unpacks, temp).using(executable)
      if (!defaultConfigDirectory) builder.doNotUseDefaultConfigDirectory()
      ExecutableAndPayload(executable, builder
        .options(options)
        .build(weakVersionResults)
        .single()
      )
    }
    // The payload changes from the probe result to the hash-provider names read from that result's
    // directory.
    val grouped = versions.groupBy({ it.payload.weakVersion }, { 
      ExecutableAndPayload(it.ij, loadAdditionalHashProviders(it.payload.result))
    })
    if (log.isDebugEnabled) {
      log.debug(grouped.entries.joinToString("\n", prefix = "Build numbers grouped by weak version:\n") { (k, v) -> "$k: ${v.map { it.ij.fullBuildNumber }}" })
      log.debug(grouped.entries.joinToString("\n", prefix = "Executables grouped by weak version:\n") { (k, v) -> "$k: ${v.map { it.ij.executable }}" })
    }
    // Keeps the highest full build number per weak version, e.g. two builds sharing one weak
    // version produce a single dump run with the newer one.
    val filtered = grouped.mapValues { it.value.maxWith(compareBy(IntelliJBuildComparator) { e -> e.ij.fullBuildNumber }) }
    log.info(filtered.entries.joinToString("\n", prefix = "Weak version to selected executable:\n") { (k, v) -> "$k: ${v.ij}" })
    return filtered.map { (weakVersion, executableAndPayload) ->
      val commit = commit ?: getGitCommit(projectHome)
      val (code, result) = executableAndPayload.dumpProjectSharedIndexes(
        weakVersion, projectId, projectHome, results.absolute(), timeout, options, commit, compression, sessionId, defaultConfigDirectory
      )
      IntelliJSharedIndexes.Result(weakVersion, executableAndPayload.ij, code, result)
    }
  }

  /**
   * Saves the previous property value and restores or clears it in `finally`, so the override ends
   * even if the build throws.
   */
  private fun <T> prepareConfiguration(projectIndexesExpirationInDays: Int, block: () -> T): T {
    val active = System.getProperty("shared.indexes.project.expiration.days")
    try {
      System.setProperty("shared.indexes.project.expiration.days", projectIndexesExpirationInDays.toString())
      return block()
    } finally {
      if (active == null) System.clearProperty("shared.indexes.project.expiration.days")
      else System.setProperty("shared.indexes.project.expiration.days", active)
    }
  }

  /**
   * Builds first; every result is checked before anything is uploaded, so one failed IDE run stops
   * the whole publication.
   */
  private fun buildAndUpload(cdnContext: CdnContext, entries: suspend () -> List<CdnEntry>, update: (CdnUpdatePlan) -> Unit, rebuildCdnIf: () -> Boolean): URL {
    val sessionId = System.currentTimeMillis()
    val resultsDir = temp.resolve("ij-indexes-$sessionId")

    val indexes = build(resultsDir, sessionId)

    indexes.forEach { it.checkSuccessful("shared indexes generation") }
    val newLocalEntries: List<CdnEntry> = indexes.flatMap { it.result.listLocalIndexes(resultsDir) }
    // The existing entries are listed before the upload, so the plan only adds what storage lacks.
    val updatePlan = uploadNewEntries(cdnContext, newLocalEntries, runBlocking { entries() })
    updatePlan.log("Incremental update plan")
    update(updatePlan)

    if (rebuildCdnIf()) {
      // Storage is listed again after the incremental update, so the rebuild sees the entries just
      // added.
      val rebuildPlan = rebuildCdnLayout(cdnContext, runBlocking { entries() })
      rebuildPlan.log("Rebuild plan")
      update(rebuildPlan)
    }

    return URL(getFeedUrl(cdnContext))
  }

  private data class ExecutableAndPayload<T>(val ij: IntelliJExecutable, val payload: T)

  /**
   * A missing version JSON, or one whose providers cannot be read, yields a warning and an empty
   * set, which means no `--additional-hash` arguments.
   */
  private fun loadAdditionalHashProviders(versionDir: Path): Set<String> {
    val versionJson = versionJson(versionDir)
    val providers = if (versionJson.exists()) loadAdditionalHashProviders(versionJson.readBytes()) else null
    return if (providers == null) {
      log.warn("Hash providers can not be read from ${versionJson.absolutePathString()}")
      emptySet()
    }
    else providers
  }

  /**
   * Runs `git rev-parse HEAD` in the project with a five-minute limit; an exception or any
   * non-zero exit gives null with a warning, and the trailing newline is trimmed from stdout.
   */
  private fun getGitCommit(projectHome: Path): String? {
    val stdout = StringBuilder()
    val stderr = StringBuilder()
    val exitCode = runCatching {
      execWithCode(
        "git-commit-get", projectHome, timeout = Duration.ofMinutes(5), args = listOf("git", "rev-parse", "HEAD"),
        stdoutSignal = { stdout.append(it).append('\n') },
        stderrSignal = { stderr.append(it).append('\n') },
      )
    }
    if (exitCode.getOrNull() == 0) {
      return stdout.toString().trim()
    }
    else {
      log.warn("Commit can not be received in $projectHome\nException: ${exitCode.exceptionOrNull()}\nOutput: $stdout\nError: $stderr")
      return null
    }
  }

  /**
   * Builds the IDE command line and runs one dump; output and IDE temp directories are keyed by
   * weak version and session id, so parallel versions in one session never share a folder.
   */
  private fun ExecutableAndPayload<Set<String>>.dumpProjectSharedIndexes(
    weakVersion: String, projectId: String, projectHome: Path,
    results: Path,
    timeout: Duration,
    options: IntelliJOptions,
    commit: String?,
    compression: IndexEntryCompression?,
    sessionId: Long,
    defaultConfigDirectory: Boolean
  ): Pair<Int, Path> {
    val resultDir = results.resolve("$weakVersion-$sessionId")
    val args = mutableListOf(
      "dump-shared-index", "project", "--project-id=${projectId}",
      "--project-dir=$projectHome", "--output=$resultDir", "--temp=${temp.resolve("ij-tmp-$weakVersion-$sessionId")}"
    ).also { list -> payload.forEach { list.add("--additional-hash=$it") } }
    if (commit != null) args.add("--commit=$commit")
    if (compression != null) args.add("--compression=${compression.type}")
    // Logs are zipped into the result directory only when the run completes; a timeout is rethrown
    // with the original as cause and a hint about raising the timeout.
    val code = try {
      runIntelliJ(
        ij, options, args,
        timeout, temp, defaultConfigDirectory
      ).also { r -> r.zipLogs(logZip(resultDir)) }
    }
    catch (e: ProcessTimeoutException) {
      throw ProcessTimeoutException(
        message = e.message + ". Consider changing a value passed to \'IntelliJSharedIndexesBuilder.timeout\' or \'timeout-minutes\' in json " +
                  "configuration. As a baseline, local indexing time could be specified. Default value is ${DEFAULT_TIMEOUT.toHumanFriendlyString()}.",
        cause = e,
      )
    }.exitCode

    // A non-zero exit code is returned rather than thrown; `checkSuccessful` in the callers turns
    // it into a failure.
    return code to resultDir
  }

  /**
   * Counts go to info, and individual entries only to debug.
   */
  private fun CdnUpdatePlan.log(name: String) {
    log.info("$name: +${newEntries.size}, -${removeEntries.size}")
    newEntries.forEach { log.debug("+:  {}", it) }
    removeEntries.forEach { log.debug("-:  {}", it) }
  }

  /**
   * Uses a placeholder entry whose only meaningful field is the key `project/<projectId>`; its
   * length and timestamp throw if `downloadUrl` ever reads them.
   */
  private fun getFeedUrl(cdnContext: CdnContext): String =
    cdnContext.downloadUrl(object : CdnEntry {
      override val key: String = "project/${projectId}"

      override val contentLength: Long
        get() = throw IllegalStateException("Should not be used")

      override val timestamp: Instant
        get() = throw IllegalStateException("Should not be used")

      override fun toString() = "FakeFeedCdnEntry(key=$key)"
    })

  companion object {
    // Used when `timeout` is never called, and quoted in the timeout hint message.
    private val DEFAULT_TIMEOUT = Duration.ofMinutes(60)
  }
}
