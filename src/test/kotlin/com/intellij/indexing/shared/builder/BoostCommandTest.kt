/*
 * Runs the boost command end to end on a small project whose intellij.yaml already has a
 * sharedIndex section. It checks the printed comparison line, that the file comes back byte for
 * byte, and the log of the second run.
 */
package com.intellij.indexing.shared.builder

import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class BoostCommandTest {
  @Test
  fun `boost runs both warmups with stubs ide, prints their times and restores intellij yaml`(@TempDir dir: Path) {
    val project = dir.resolve("boost-demo")
    project.resolve("src").createDirectories().resolve("A.kt").writeText("class A")
    val yaml = "name: demo\nsharedIndex:\n  project:\n    - url: http://old\n"
    project.resolve("intellij.yaml").writeText(yaml)
    val port = freePort()

    val lines = mainOutput("boost", "--project", "$project", "--ij", "stubs/ide", "--port", "$port", "--data-directory", "${dir.resolve("data")}").lines()
    // The feed URL in the expected line is built from the chosen port and the project folder name.
    assertTrue(lines.any { it.startsWith("`No project shared indexes` vs `project shared indexes` from http://127.0.0.1:$port/project/boost-demo: ") }, "$lines")
    assertEquals(yaml, project.resolve("intellij.yaml").readText())
    // the second warmup read the new intellij.yaml and went as far as the licence check let it
    val sharedIndexesRunLog = Path.of(lines.last { it.endsWith("/log") }).resolve("idea.log").readText()
    assertTrue(sharedIndexesRunLog.contains("Failed to collect suggested shared indexes. The plugin is not licensed"))
  }
}
