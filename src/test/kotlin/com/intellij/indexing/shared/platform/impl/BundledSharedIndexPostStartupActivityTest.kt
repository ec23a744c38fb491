/*
 * Builds a shared index chunk for a small project with DumpProjectSharedIndexCommand and puts it
 * into a plugin folder whose plugin.xml declares a bundledSharedIndexProvider. It then launches
 * the IDE script under stubs/ide in warmup mode on that project, with the plugin appended to its
 * class path. The checks read the launched IDE's log and its indexing-diagnostic JSON files. They
 * confirm that the chunk was attached once and that the project's files were served by it.
 */
package com.intellij.indexing.shared.platform.impl

import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.indexing.shared.generator.DumpProjectSharedIndexCommand
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.platform.util.ArgsParser
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class BundledSharedIndexPostStartupActivityTest {
  @Test
  fun `a plugin's folder holding one ijx is attached when a project opens`(@TempDir dir: Path) {
    // The project holds two files, src/A.kt and README.md, which is the count of 2 that the
    // scanning check at the end expects.
    val projectDir = dir.resolve("bundled-demo")
    projectDir.resolve("src").createDirectories().resolve("A.kt").writeText("class A")
    projectDir.resolve("README.md").writeText("demo")
    val command = DumpProjectSharedIndexCommand()
    // The chunk is written into --output and named from --project-id, so the copy below reads
    // out/project-bundled-demo.ijx.
    val args = command.parseArgs(ArgsParser(listOf("project", "--project-id=bundled-demo", "--project-dir=$projectDir", "--output=${dir.resolve("out")}",
                                                    "--temp=${dir.resolve("tmp")}", "--compression=plain")))
    // executeCommand is a suspend function, so the test blocks on it until the chunk file exists.
    runBlocking { command.executeCommand(args, EmptyProgressIndicator()) }

    // a plugin that bundles the chunk, on the class path of the stand-in IDE
    val plugin = dir.resolve("plugin")
    // pluginPath names the folder, relative to the plugin root, that the chunk is copied into on
    // the next line.
    plugin.resolve("META-INF").createDirectories().resolve("plugin.xml").writeText("""
      <idea-plugin>
        <id>bundled.demo</id>
        <extensions defaultExtensionNs="com.intellij.indexing.shared">
          <bundledSharedIndexProvider pluginPath="shared-indexes"/>
        </extensions>
      </idea-plugin>""".trimIndent())
    Files.copy(dir.resolve("out/project-bundled-demo.ijx"), plugin.resolve("shared-indexes").createDirectories().resolve("project-bundled-demo.ijx"))
    // If IDEA_STAND_IN_BUILD_DIR is unset, Path.of gets null and the test fails here.
    val build = Path.of(System.getenv("IDEA_STAND_IN_BUILD_DIR"))
    val ideBuild = dir.resolve("build").createDirectories()
    // The private build folder reuses the compiled classes through a symlink. Only classpath.txt
    // differs from the original: it is the original class path with the plugin folder added after
    // a colon, which is how the launched IDE finds META-INF/plugin.xml.
    Files.createSymbolicLink(ideBuild.resolve("classes"), build.resolve("classes").toAbsolutePath())
    ideBuild.resolve("classpath.txt").writeText(build.resolve("classpath.txt").readText().trim() + ":$plugin")
    val log = dir.resolve("log")
    val vmOptions = dir.resolve("idea.vmoptions")
    // Config, system and log paths under the temp folder keep the launched IDE off any other IDE's
    // folders. The log path is where the assertions below read.
    vmOptions.writeText("-Didea.config.path=${dir.resolve("config")}\n-Didea.system.path=${dir.resolve("system")}\n-Didea.log.path=$log\n")

    val process = ProcessBuilder(Path.of("stubs/ide/bin/idea.sh").toAbsolutePath().toString(), "warmup", "--project-dir=$projectDir")
      .redirectErrorStream(true).apply { environment()["IDEA_STAND_IN_BUILD_DIR"] = "$ideBuild"; environment()["IDEA_VM_OPTIONS"] = "$vmOptions" }.start()
    // The merged output is read to its end before waitFor, so the child can't stall on a full
    // pipe; the text becomes the failure message.
    val output = process.inputStream.bufferedReader().readText()
    assertEquals(0, process.waitFor(), output)

    assertTrue(log.resolve("idea.log").readText().contains("Attached 1 pre-built shared indexes: bundled-project-bundled-demo-bundled.demo-"))
    val events = ObjectMapper().readTree(log.resolve("indexing-diagnostic/bundled-demo/shared-index-events.json").toFile())
    // Exactly one event is allowed, of type "attached" with kind "bundled"; a second attachment or
    // any other event fails the test.
    assertEquals(listOf("attached bundled"), events.map { "${it["@type"].asText()} ${it["kind"].asText()}" })
    // single() requires exactly one scanning report in the project's diagnostic folder.
    val scanning = Files.list(log.resolve("indexing-diagnostic/bundled-demo")).use { files -> files.filter { "$it".endsWith("-scanning.json") }.toList() }.single()
    assertEquals(2, ObjectMapper().readTree(scanning.toFile())["numberOfFilesFullyIndexedByInfrastructureExtensions"].asInt())
  }
}
