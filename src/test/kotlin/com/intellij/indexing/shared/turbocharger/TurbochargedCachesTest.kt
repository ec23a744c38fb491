/*
 * Covers the turbocharged caches from four entry points. They are the dump-shared-index command
 * run through the IDE script, copying an .ijx into isolated cache folders, the project lookup that
 * prefers the index of the git HEAD, and the Qodana workflow extension. The git and gitProject
 * helpers build a committed repository with an origin remote, which both the lookup and the Qodana
 * tests need. withSystemDir swaps the idea.system.path property only for the length of one action.
 */
package com.intellij.indexing.shared.turbocharger

import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.indexing.shared.platform.api.SharedIndexInfrastructureVersion
import com.intellij.indexing.shared.turbocharger.qodana.TurbochargedQodanaWorkflowExtension
import com.intellij.indexing.shared.ultimate.project.ProjectSharedIndexSetting
import com.intellij.indexing.shared.ultimate.project.ProjectSharedIndexSuggestion
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.project.ex.ProjectManagerEx
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking
import org.jetbrains.qodana.staticAnalysis.inspections.config.QodanaConfig
import org.jetbrains.qodana.staticAnalysis.inspections.runner.QodanaRunContext
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.tukaani.xz.XZInputStream

class TurbochargedCachesTest {
  private fun git(dir: Path, vararg args: String) {
    // The -c options give git an identity, so the commit works without any global git
    // configuration.
    val process = ProcessBuilder(listOf("git", "-c", "user.email=t@t", "-c", "user.name=t") + args).directory(dir.toFile()).redirectErrorStream(true).start()
    val output = process.inputStream.bufferedReader().readText()
    // A non-zero exit throws IllegalStateException carrying git's merged output.
    check(process.waitFor() == 0) { output }
  }

  /** A git repository with origin `…/demo-repo.git` and a project in its `sub/app` directory. */
  private fun gitProject(dir: Path): Path {
    // The project sits two levels below the repository root; the Qodana test expects
    // "demo-repo-sub-app" in the chunk name, built from the origin's repository name and this
    // relative path.
    val project = dir.resolve("repo/sub/app").createDirectories()
    project.resolve("A.txt").writeText("hello")
    git(dir.resolve("repo"), "init", "-q")
    git(dir.resolve("repo"), "add", ".")
    git(dir.resolve("repo"), "commit", "-qm", "init")
    // The remote is only recorded and never contacted.
    git(dir.resolve("repo"), "remote", "add", "origin", "https://git.invalid/org/demo-repo.git")
    return project
  }

  private fun <T> withSystemDir(dir: Path, action: () -> T): T {
    val previous = System.getProperty("idea.system.path")
    System.setProperty("idea.system.path", dir.toString())
    try {
      return action()
    }
    finally {
      // The previous value is restored even when the action throws, and the property is cleared
      // when it was unset before.
      if (previous == null) System.clearProperty("idea.system.path") else System.setProperty("idea.system.path", previous)
    }
  }

  @Test
  fun `turbocharged-project through the stand-in IDE writes the caches chunk and the export statistics`(@TempDir dir: Path) {
    val project = dir.resolve("p").createDirectories()
    project.resolve("a.txt").writeText("text")
    val vmOptions = dir.resolve("vm.options")
    vmOptions.writeText("-Didea.system.path=${dir.resolve("system")}\n-Didea.config.path=${dir.resolve("config")}\n-Didea.log.path=${dir.resolve("log")}\n")
    // No compression option is given, and the outputs checked below are .ijx.xz files.
    val process = ProcessBuilder(Path.of("stubs/ide/bin/idea.sh").toAbsolutePath().toString(), "dump-shared-index", "turbocharged-project",
                                 "--project-dir=$project", "--project-id=demo", "--output=${dir.resolve("out")}")
      .redirectErrorStream(true).apply { environment()["IDEA_VM_OPTIONS"] = vmOptions.toString() }.start()
    val output = process.inputStream.bufferedReader().readText()
    assertEquals(0, process.waitFor(), output)

    // The file names carry "p", the project folder's name, while --project-id "demo" only shows up
    // in the metadata's sources.
    val metadata = ObjectMapper().readTree(dir.resolve("out/project-turbocharged-p.metadata.json").toFile())
    assertEquals("project-turbocharged", metadata["sources"]["kind"].asText())
    assertEquals("demo", metadata["sources"]["project_id"].asText())
    // The .ijx.xz file is a zip inside an XZ stream; the sequence ends at the first null
    // nextEntry.
    val entries = ZipInputStream(XZInputStream(Files.newInputStream(dir.resolve("out/project-turbocharged-p.ijx.xz")))).use { zip ->
      generateSequence { zip.nextEntry?.name }.toSet()
    }
    assertTrue(entries.containsAll(listOf("index/Trigram.Index/forward", "caches/files.txt")), entries.toString())
    // 64 characters are the hex form of a 32-byte SHA-256 digest.
    assertEquals(64, dir.resolve("out/project-turbocharged-p.sha256").readText().length)
    // single() requires exactly one export statistics file.
    val statistics = dir.resolve("log/indexing-diagnostic").listDirectoryEntries("shared-indexes-export-stats-*.json").single()
    assertTrue(ObjectMapper().readTree(statistics.toFile())["indexSizeBytes"].asLong() > 0)
  }

  @Test
  fun `copying from an ijx replaces the isolated caches with its content`(@TempDir dir: Path) {
    val ijxDir = dir.resolve("caches").createDirectories()
    ZipOutputStream(Files.newOutputStream(ijxDir.resolve("c.ijx"))).use { zip ->
      for ((name, text) in listOf("metadata.json" to "{}", "index/trigrams/data" to "t", "caches/names" to "n")) {
        zip.putNextEntry(ZipEntry(name))
        zip.write(text.toByteArray())
        zip.closeEntry()
      }
    }
    // forBarePath gives the index, VFS and data folders under the given folder.
    val target = IsolatedCachePaths.forBarePath(dir.resolve("isolated"))
    // This file must be gone after the download, so the VFS caches are replaced rather than
    // merged.
    target.vfsPath.createDirectories().resolve("stale").writeText("old")

    // The request takes a folder holding exactly one .ijx. From c.ijx, index/trigrams/data lands
    // at indexPath/trigrams/data, caches/names at vfsPath/names and metadata.json at
    // dataPath/metadata.json.
    val request = createRequestForIjx(ijxDir.toString())!!
    request.download(target, EmptyProgressIndicator())

    assertEquals("t", target.indexPath.resolve("trigrams/data").readText())
    assertEquals("n", target.vfsPath.resolve("names").readText())
    assertEquals("{}", target.dataPath.resolve("metadata.json").readText())
    assertFalse(target.vfsPath.resolve("stale").exists())
    // With a second .ijx in the folder, createRequestForIjx gives null.
    ijxDir.resolve("d.ijx").writeText("")
    assertNull(createRequestForIjx(ijxDir.toString()))
  }

  @Test
  fun `the project's lookup asks for the index of its git HEAD before the feed's own`(@TempDir dir: Path) {
    val project = gitProject(dir)
    // HEAD is read from git directly, to compare with the URL the lookup builds.
    val head = ProcessBuilder("git", "rev-parse", "HEAD").directory(project.toFile()).start().inputStream.bufferedReader().readText().trim()
    val opened = runBlocking { ProjectManagerEx.getInstanceEx().openProjectAsync(project)!! }
    try {
      // No server listens on that port; the assertion only reads the URLs that the request lists.
      val request = ProjectSharedIndexSuggestion(ProjectSharedIndexSetting("http://127.0.0.1:1/p", "id", null, true), opened)
        .resolveRequest(EmptyProgressIndicator())
      // The VCS URL, base plus vcs/ plus the HEAD hash, must come before the base URL itself.
      assertEquals(listOf("http://127.0.0.1:1/p/vcs/$head", "http://127.0.0.1:1/p"), request.indexUrls())
    }
    finally {
      ProjectManagerEx.getInstanceEx().forceCloseProject(opened)
    }
  }

  @Test
  fun `the Qodana extension produces the turbocharged caches of the analysed project`(@TempDir dir: Path) {
    val project = gitProject(dir)
    val config = QodanaConfig(project, dir.resolve("qodana-out"))
    val extension = TurbochargedQodanaWorkflowExtension()
    // The property enables the extension and is cleared in finally, so other tests don't see it.
    System.setProperty("shared.indexes.turbocharged.qodana", "true")
    try {
      // The system folder under the temp folder keeps the extension's work files inside the test.
      withSystemDir(dir.resolve("system")) {
        runBlocking {
          // The calls follow the Qodana run order: before opening, open, before launch, close,
          // after closing. The caches appear in the output folder only after the last of these.
          extension.beforeProjectOpened(config)
          val opened = ProjectManagerEx.getInstanceEx().openProjectAsync(project)!!
          extension.beforeLaunch(QodanaRunContext(config, opened))
          ProjectManagerEx.getInstanceEx().forceCloseProjectAsync(opened)
          extension.afterProjectClosed(config)
        }
      }
    }
    finally {
      System.clearProperty("shared.indexes.turbocharged.qodana")
    }
    // The expected name is "project-turbocharged-", the origin's repository name, the project path
    // with "/" turned into "-", and the IDE's weakVersionHash.
    val name = "project-turbocharged-demo-repo-sub-app-" + SharedIndexInfrastructureVersion.getIdeVersion().weakVersionHash
    assertEquals(setOf("$name.ijx.xz", "$name.metadata.json", "$name.sha256"),
                 dir.resolve("qodana-out/shared-caches").listDirectoryEntries().map { it.name }.toSet())
    // The output folder must hold shared-caches and nothing else.
    assertEquals(listOf("shared-caches"), dir.resolve("qodana-out").listDirectoryEntries().map { it.name })
  }
}
