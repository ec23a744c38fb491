/*
 * Checks the checkSharedIndices playback command end to end. The test exports the demo project
 * with the project command and opens the project. It feeds the plain chunk to the chunk
 * configuration through LocalChunk, which copies a local file instead of downloading. It then
 * indexes the project and runs the command that the registered provider offers. The command writes
 * its counts to the JSON file named by the json.shared.index.info property, and the test reads
 * them back.
 */
package com.intellij.indexing.shared.performanceTesting

import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.indexing.shared.generator.DumpProjectSharedIndexCommand
import com.intellij.indexing.shared.platform.api.ChunkDescriptor
import com.intellij.indexing.shared.platform.impl.ChunkStorageOption
import com.intellij.indexing.shared.platform.impl.DownloadIndexResult
import com.intellij.indexing.shared.platform.impl.SharedIndexChunkConfiguration
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.openapi.ui.playback.PlaybackContext
import com.intellij.platform.util.ArgsParser
import com.intellij.util.indexing.UnindexedFilesIndexer
import com.jetbrains.performancePlugin.CommandProvider
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.TimeUnit
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CheckSharedIndicesTest {
  @Test
  fun `checkSharedIndices reports the project's files that the attached chunk covers`(@TempDir dir: Path) {
    val projectDir = dir.resolve("check-demo")
    projectDir.resolve("src").createDirectories().resolve("A.kt").writeText("class A")
    projectDir.resolve("src/B.kt").writeText("class B")
    projectDir.resolve("README.md").writeText("demo")
    val output = dir.resolve("out")
    val command = DumpProjectSharedIndexCommand()
    val args = command.parseArgs(ArgsParser(listOf("project", "--project-id=check-demo", "--project-dir=$projectDir", "--output=$output",
                                                    "--temp=${dir.resolve("tmp")}", "--compression=plain")))
    runBlocking { command.executeCommand(args, EmptyProgressIndicator()) }
    val project = runBlocking { ProjectManagerEx.getInstanceEx().openProjectAsync(projectDir) }!!
    try {
      // The chunk is expected to be reported as freshly downloaded, not as already present.
      assertEquals(DownloadIndexResult.JUST_DOWNLOADED,
                   SharedIndexChunkConfiguration.getInstance().downloadChunk(LocalChunk(output.resolve("project-check-demo.ijx")), project, EmptyProgressIndicator()))
      // Indexing runs after the attach so the chunk can supply the files' indexes.
      UnindexedFilesIndexer.indexProject(project)

      // the Performance Testing host's part: the playback command of the registered provider, run in the project
      val info = dir.resolve("shared-index-info.json")
      // Set before the command runs and cleared in finally.
      System.setProperty("json.shared.index.info", "$info")
      // Takes the first provider that offers the command; firstNotNullOf throws if none does.
      val check = CommandProvider.EP_NAME.extensionList.firstNotNullOf { it.getCommands()[CheckSharedIndices.PREFIX] }
      // Waits up to 60 seconds for the command to finish.
      check.invoke(CheckSharedIndices.PREFIX, 1).execute(PlaybackContext(project)).blockingGet(60, TimeUnit.SECONDS)

      val json = ObjectMapper().readTree(info.toFile())
      // 3 is src/A.kt, src/B.kt and README.md.
      assertEquals(3, json["allProjectFiles"].asInt())
      assertEquals(3, json["allIndexedFiles"].asInt())
      assertTrue(json["filesIndexedBySharedIndex"].asInt() >= 3, "$json")
    }
    finally {
      System.clearProperty("json.shared.index.info")
      ProjectManagerEx.getInstanceEx().forceCloseProject(project)
    }
  }

  /**
   * Hands the chunk configuration a local .ijx file in place of a download.
   */
  private class LocalChunk(private val ijx: Path) : ChunkDescriptor {
    /**
     * nanoTime makes each instance's id new, so a new instance never reuses an id that was
     * attached before.
     */
    override val chunkUniqueId = "check-demo-${System.nanoTime()}"
    override val kind = "project"
    override val chunkStorageOption = ChunkStorageOption.APPENDABLE

    override fun downloadChunk(targetFile: Path, project: Project?, indicator: ProgressIndicator): Boolean {
      // Overwrites any file already at the target and reports success.
      Files.copy(ijx, targetFile, StandardCopyOption.REPLACE_EXISTING)
      return true
    }
  }
}
