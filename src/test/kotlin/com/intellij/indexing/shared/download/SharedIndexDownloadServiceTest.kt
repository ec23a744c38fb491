/*
 * Runs the download path against a real local index server. buildAndServe builds the demo
 * project's shared index with the tool's main and serves it. It then writes an intellij.yaml
 * pointing at that feed, adds a tampered copy of the feed and opens the project once for every
 * test; the PER_CLASS lifecycle lets the non-static @BeforeAll fill these shared fields. Each test
 * applies suggestions through SharedIndexDownloadService and waits for background tasks. It then
 * reads the outcome from the project's shared-index-events.json diagnostic log and from the chunk
 * configuration. The log is read whole each time, so assertions pick events by type, kind or chunk
 * id rather than by position.
 */
package com.intellij.indexing.shared.download

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.indexing.shared.builder.main
import com.intellij.indexing.shared.builder.sharedIndexesConfigurationForIntelliJYaml
import com.intellij.indexing.shared.platform.impl.SharedIndexChunkConfiguration
import com.intellij.indexing.shared.server.startServerOnLocalIndexes
import com.intellij.indexing.shared.ultimate.project.ProjectSharedIndexSetting
import com.intellij.indexing.shared.ultimate.project.ProjectSharedIndexSuggestion
import com.intellij.indexing.shared.ultimate.project.resolvedProjectSettings
import com.intellij.indexing.shared.util.ChunkedDownloader
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.util.indexing.UnindexedFilesIndexer
import java.io.ByteArrayOutputStream
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import kotlin.concurrent.thread
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir
import org.tukaani.xz.XZInputStream
import org.tukaani.xz.XZOutputStream
import org.tukaani.xz.LZMA2Options

/**
 * The download path from the project suggestion on (the licence check before it refuses): the project's shared index,
 * built by `indexes` and served by `server`, is looked up, downloaded, stored and attached.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SharedIndexDownloadServiceTest {
  /**
   * Opened at the end of buildAndServe and force-closed in close.
   */
  private lateinit var project: Project
  private lateinit var feed: String
  private lateinit var server: Path
  private var port = 0

  @BeforeAll
  fun buildAndServe(@TempDir dir: Path) {
    val projectDir = dir.resolve("download-demo")
    projectDir.resolve("src").createDirectories().resolve("A.kt").writeText("class A")
    projectDir.resolve("README.md").writeText("demo")
    // Binding port 0 lets the system pick a free port. The socket is closed at once so the index
    // server can bind it, and the number is needed before the build because the base URL given to
    // main carries it.
    port = ServerSocket(0).use { it.localPort }
    val data = dir.resolve("data")
    server = data.resolve("server")
    // Builds the project's shared index into the data directory; the server serves its server
    // subfolder.
    main(arrayOf("indexes", "--project", "$projectDir", "--ij", "stubs/ide", "--base-url", "http://127.0.0.1:$port", "--data-directory", "$data"))
    // The server runs on a daemon thread, so it cannot keep the test JVM alive.
    thread(isDaemon = true) { startServerOnLocalIndexes(data.resolve("server"), port, "127.0.0.1") }
    // Polls up to 100 times with 100 ms pauses until a connection succeeds. Once one does, each
    // remaining iteration connects and skips the pause.
    repeat(100) { if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return@repeat; Thread.sleep(100) }
    feed = "http://127.0.0.1:$port/project/download-demo"
    // Written before the project opens, so the project's settings resolve to this feed. It is also
    // written after the build, so the chunk does not cover this file.
    projectDir.resolve("intellij.yaml").writeText(sharedIndexesConfigurationForIntelliJYaml(URI(feed).toURL()))
    // Adds the tampered index list next to the real one, so the server offers it under the feed
    // URL plus -tampered.
    tamperedFeed(data.resolve("server/project"))
    project = runBlocking { ProjectManagerEx.getInstanceEx().openProjectAsync(projectDir) }!!
  }

  @AfterAll
  fun close() {
    ProjectManagerEx.getInstanceEx().forceCloseProject(project)
  }

  @Test
  fun `the project's shared index is downloaded, stored and attached once, and covers the project's files`() {
    // the suggestions that suggestProjectSharedIndexes builds behind the licence check, filtered by the intellij.yaml consents
    val suggestions = resolvedProjectSettings(project).map { ProjectSharedIndexSuggestion(it, project) }
    val allowed = service<SharedIndexDownloadConsentStore>().filterAllowed(suggestions, project)
    assertEquals(1, allowed.size)
    repeat(2) {
      service<SharedIndexDownloadService>().applySuggestions(project, allowed)
      ProgressManager.getInstance().waitForBackgroundTasks()
    }

    // applySuggestions ran twice, but single demands exactly one successful project download, so
    // the second pass must reuse the stored chunk.
    val downloads = events().filter { it["@type"].asText() == "downloaded" && it["kind"].asText() == "project" }
    val chunkId = downloads.single { it["finishType"].asText() == "success" }["chunkUniqueId"].asText()
    assertTrue(events().any { it["@type"].asText() == "attached" && it["chunkUniqueId"].asText() == chunkId })
    assertTrue(SharedIndexChunkConfiguration.getInstance().isChunkAttached(chunkId))

    UnindexedFilesIndexer.indexProject(project)
    // Of the scanning reports, the greatest path by Path ordering is taken as the latest scan.
    val scanning = Files.list(PathManager.getLogDir().resolve("indexing-diagnostic/download-demo")).use { files ->
      files.filter { it.fileName.toString().endsWith("-scanning.json") }.toList()
    }.max()
    // 2 is src/A.kt and README.md. intellij.yaml is also in the project, but it was written after
    // the index was built.
    assertEquals(2, ObjectMapper().readTree(scanning.toFile())["numberOfFilesFullyIndexedByInfrastructureExtensions"].asInt())
  }

  @Test
  fun `a chunk whose SHA-256 differs from the index list's is refused`() {
    // Points a suggestion at the tampered feed, whose index list differs from the real one only in
    // the chunk's hash.
    val tampered = ProjectSharedIndexSuggestion(ProjectSharedIndexSetting("$feed-tampered", "tampered", null, false), project)
    service<SharedIndexDownloadService>().applySuggestions(project, listOf(tampered))
    ProgressManager.getInstance().waitForBackgroundTasks()

    // The test expects the chunk id to carry the hash, so the zeros written by tamperedFeed single
    // out this download.
    val download = events().single { it["@type"].asText() == "downloaded" && it["chunkUniqueId"].asText().contains("-0000") }
    // The hash check fails the download, and the chunk must not be attached.
    assertEquals("error", download["finishType"].asText())
    assertFalse(SharedIndexChunkConfiguration.getInstance().isChunkAttached(download["chunkUniqueId"].asText()))
  }

  @Test
  fun `the download action drops the lookup caches and rescans`() {
    val lookup = service<SharedIndexLookup>()
    val suggestions = resolvedProjectSettings(project).map { ProjectSharedIndexSuggestion(it, project) }
    service<SharedIndexDownloadService>().applySuggestions(project, suggestions)
    ProgressManager.getInstance().waitForBackgroundTasks()
    // Applying the suggestions fills the lookup cache.
    assertTrue(lookup.cacheSize() > 0)

    // The action is run directly with an event made for the project.
    ActionManager.getInstance().getAction("SharedIndexes.Download")!!.actionPerformed(AnActionEvent(project))
    ProgressManager.getInstance().waitForBackgroundTasks()
    assertEquals(0, lookup.cacheSize())
    // the rescan stops at the licence check, so a lookup happens again only for the suggestion behind it
    service<SharedIndexDownloadService>().applySuggestions(project, suggestions)
    ProgressManager.getInstance().waitForBackgroundTasks()
    // After the caches were dropped, only the one lookup behind the licence check has refilled the
    // cache.
    assertEquals(1, lookup.cacheSize())
  }

  @Test
  fun `a file whose size is a multiple of the chunk size is downloaded whole`() {
    // The build leaves exactly one xz-packed chunk under the server's data folder; single fails
    // otherwise.
    val file = Files.walk(server.resolve("data")).use { files -> files.filter { it.toString().endsWith(".ijx.xz") }.toList() }.single()
    val size = Files.size(file)
    val bytes = ByteArrayOutputStream()
    val url = "http://127.0.0.1:$port/${server.relativize(file)}"
    // The chunk size is set to the file size, so the file is exactly one chunk, the boundary this
    // test covers. The copied bytes must match the file byte for byte.
    ChunkedDownloader(size.toInt(), 2).download(url, emptyMap(), size, EmptyProgressIndicator()) { it.copyTo(bytes) }
    assertArrayEquals(Files.readAllBytes(file), bytes.toByteArray())
  }

  /**
   * Each call parses the whole log, which is a JSON array of objects.
   */
  private fun events(): List<ObjectNode> =
    ObjectMapper().readTree(PathManager.getLogDir().resolve("indexing-diagnostic/download-demo/shared-index-events.json").toFile())
      .map { it as ObjectNode }

  /** `<feed>-tampered`: the feed's index list with the chunk's SHA-256 replaced (zeros at its start). */
  private fun tamperedFeed(projects: Path) {
    // Reads the xz-compressed index list of the built feed, which must hold exactly one entry.
    val json = XZInputStream(Files.newInputStream(projects.resolve("download-demo/index.json.xz"))).use { ObjectMapper().readTree(it) } as ObjectNode
    val entry = json["entries"].single() as ObjectNode
    // Replaces the first four hex digits with zeros. Only a hash that already began with four
    // zeros would come out unchanged.
    entry.put("sha256", "0000" + entry["sha256"].asText().substring(4))
    val target = projects.resolve("download-demo-tampered").createDirectories().resolve("index.json.xz")
    // Written xz-compressed under download-demo-tampered, the folder the -tampered feed URL maps
    // to.
    XZOutputStream(Files.newOutputStream(target), LZMA2Options()).use { ObjectMapper().writeValue(it, json) }
  }
}
