/*
 * Writes chunk triples (packed bytes, .sha256 and metadata.json) under data/in. It rebuilds the
 * CDN layout from them with a base URL, writes the layout back to the folder, then reads the
 * XZ-packed index.json and list.json files to check the grouping. Chunks in the first test differ
 * only in weak hash, commit, age and IDE version; the second test turns one chunk into a python
 * package.
 */
package com.intellij.indexing.shared.cdn

import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.indexing.shared.cdn.rebuild.rebuildCdnLayout
import com.intellij.indexing.shared.local.createContext
import com.intellij.indexing.shared.local.listLocalIndexes
import com.intellij.indexing.shared.local.updateLocalIndexes
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.time.ZonedDateTime
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeBytes
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.tukaani.xz.XZInputStream

class CdnLayoutTest {
  /** One project shared index (the triple) under `data/`, named [name]. */
  private fun sharedIndex(server: Path, name: String, weakHash: String, commit: String, daysAgo: Long, ideVersion: String = "2024.3.1") {
    val dir = server.resolve("data/in").createDirectories()
    // The packed bytes are the name itself, so the entry for older gives size 5.
    val bytes = name.toByteArray()
    dir.resolve("$name.ijx.xz").writeBytes(bytes)
    dir.resolve("$name.sha256").writeText(MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) })
    dir.resolve("$name.metadata.json").writeText("""{"indexes": {"weak_hash": "$weakHash", "os": ["linux"]},
      "sources": {"kind": "project", "name": "$name", "os": "linux", "generated": "${ZonedDateTime.now().minusDays(daysAgo)}",
                  "project_id": "Demo", "project_vcs_commit_id": "$commit"},
      "environment": {"intellij": {"version": "$ideVersion"}, "indexes": {"weak_hash": "$weakHash"}}}""")
  }

  private fun json(file: Path) = XZInputStream(Files.newInputStream(file)).use { ObjectMapper().readTree(it) }

  private fun names(server: Path, group: String) =
    json(server.resolve("$group/index.json.xz"))["entries"].map { it["metadata"]["sources"]["name"].asText() }.toSet()

  @Test
  fun `rebuild groups project indexes by project and commit, keeps the newest per IDE version, drops expired and unsupported ones`(@TempDir server: Path) {
    // older and newer share weak hash aaa111, so only newer, one day old, stays in the project
    // group; other-ide has its own weak hash and stays beside it.
    sharedIndex(server, "older", "aaa111", "c1", daysAgo = 2)
    sharedIndex(server, "newer", "aaa111", "c2", daysAgo = 1)
    sharedIndex(server, "other-ide", "bbb222", "c2", daysAgo = 1)
    // At 40 days old, expired is dropped; old-ide has IDE version 2019.1 and is dropped as
    // unsupported.
    sharedIndex(server, "expired", "aaa111", "c3", daysAgo = 40)
    sharedIndex(server, "old-ide", "ccc333", "c4", daysAgo = 1, ideVersion = "2019.1")

    server.updateLocalIndexes(rebuildCdnLayout(createContext("http://127.0.0.1:1"), server.listLocalIndexes()))

    assertEquals(setOf("newer", "other-ide"), names(server, "project/demo"))
    // Per-commit groups keep their chunks even when the project group keeps a newer one.
    assertEquals(setOf("older"), names(server, "project/demo/vcs/c1"))
    assertEquals(setOf("newer", "other-ide"), names(server, "project/demo/vcs/c2"))
    // The commits c3 and c4 of dropped chunks get no group.
    assertFalse(server.resolve("project/demo/vcs/c3").exists() || server.resolve("project/demo/vcs/c4").exists())
    assertEquals(listOf("demo"), json(server.resolve("project/list.json.xz"))["names"].map { it.asText() })
    assertEquals(listOf("c1", "c2"), json(server.resolve("project/demo/vcs/list.json.xz"))["names"].map { it.asText() })
    val entry = json(server.resolve("project/demo/vcs/c1/index.json.xz"))["entries"].single()
    // The entry URL is the context's base URL joined with the chunk's path under the server.
    assertEquals("http://127.0.0.1:1/data/in/older.ijx.xz", entry["url"].asText())
    assertEquals(listOf("xz", "5"), listOf(entry["format"].asText(), entry["size"].asText()))
    // The files of dropped chunks are deleted from data/in, not just left out of the groups.
    assertFalse(server.resolve("data/in/expired.ijx.xz").exists() || server.resolve("data/in/old-ide.metadata.json").exists())
  }

  @Test
  fun `a python package version with a major and a minor part gets its major-minor group`(@TempDir server: Path) {
    sharedIndex(server, "six", "aaa111", "c1", daysAgo = 1)
    val metadata = server.resolve("data/in/six.metadata.json")
    // Only kind changes, and a python_package is added; pkg_version 1.16 has a major and a minor
    // part.
    metadata.writeText(metadata.readText().replace(""""kind": "project"""",
                                                   """"kind": "python", "python_package": {"pkg_name": "six", "pkg_version": "1.16"}"""))

    server.updateLocalIndexes(rebuildCdnLayout(createContext("http://127.0.0.1:1"), server.listLocalIndexes()))

    // The group path is py_pkg/major-minor-version/<package>/<version>.
    assertEquals(setOf("six"), names(server, "py_pkg/major-minor-version/six/1.16"))
  }
}
