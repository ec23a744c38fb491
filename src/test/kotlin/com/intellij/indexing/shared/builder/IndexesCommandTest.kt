/*
 * Runs the indexes command on a two-file project with stubs/ide and reads back what it laid out
 * under data/server. The XZ-packed index.json of the project must hold a single entry of kind
 * project, and its chunk file must match the listed SHA-256.
 */
package com.intellij.indexing.shared.builder

import com.fasterxml.jackson.databind.ObjectMapper
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.tukaani.xz.XZInputStream

class IndexesCommandTest {
  @Test
  fun `indexes through main lays out the project's shared index exported by stubs ide`(@TempDir dir: Path) {
    val project = dir.resolve("demo")
    project.resolve("src").createDirectories().resolve("A.kt").writeText("class A")
    project.resolve("README.md").writeText("demo")
    val data = dir.resolve("data")
    main(arrayOf("indexes", "--project", "$project", "--ij", "stubs/ide", "--base-url", "http://127.0.0.1:1", "--data-directory", "$data"))

    val server = data.resolve("server")
    val indexJson = XZInputStream(Files.newInputStream(server.resolve("project/demo/index.json.xz"))).use { ObjectMapper().readTree(it) }
    val entry = indexJson["entries"].single()
    assertEquals("project", entry["metadata"]["sources"]["kind"].asText())
    // The entry's URL starts with the given --base-url, so removing that prefix gives the chunk's
    // path under the server folder.
    val chunk = server.resolve(entry["url"].asText().removePrefix("http://127.0.0.1:1/"))
    assertEquals(entry["sha256"].asText(), sha256(chunk))
  }
}
