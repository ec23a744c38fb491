/*
 * Tests the two lookup stages against file URLs, so no server is needed. SharedIndexListLookup
 * prunes a request's index URLs using a list.json.xz at its base. The SharedIndexLookup service
 * reads an index.json.xz feed and picks one entry. Each test writes xz-compressed JSON into a temp
 * directory and points a Request at it.
 */
package com.intellij.indexing.shared.download

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.indexing.shared.metadata.SharedIndexMetadata
import com.intellij.indexing.shared.metadata.SharedIndexMetadataInfo
import com.intellij.indexing.shared.platform.api.SharedIndexInfrastructureVersion
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.EmptyProgressIndicator
import java.nio.file.Files
import java.nio.file.Path
import java.time.ZonedDateTime
import kotlin.io.path.createDirectories
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.tukaani.xz.LZMA2Options
import org.tukaani.xz.XZOutputStream

class SharedIndexLookupTest {
  /**
   * A fixed project-kind request with no auth and list pruning on; each test supplies the base and
   * the URLs.
   */
  private data class Request(val base: String, val urls: List<String>) : SharedIndexLookupRequest {
    override val kind = "project"
    override val presentableChunkName = "test"
    override val authId: SharedIndexAuthParams? = null
    override val useListJsonIndexToSkipUrls = true
    override fun baseUrl() = base
    override fun indexUrls() = urls
  }

  private val mapper = ObjectMapper()

  @Test
  fun `list json keeps the listed folders of its base, skips the rest and everything under a base without a list`(@TempDir dir: Path) {
    val root = dir.resolve("feed").createDirectories()
    // The list names only the folder a.
    writeXz(root.resolve("list.json.xz"), mapper.createObjectNode().put("list_version", "1").apply { putArray("names").add("a") })
    // The directory URI ends in a slash, and the URLs below add their own.
    val base = root.toUri().toString().trimEnd('/')
    val other = dir.resolve("other").toUri().toString().trimEnd('/')
    val request = Request(base, listOf("$base/a", "$base/b", "$base/sub/c", "$other/d"))

    // a is listed and kept; b is not listed and is skipped. sub/c lies under the listed base but
    // is not a listed folder, so it is skipped too. other/d is kept because its base has no list.
    assertEquals(listOf("$base/a", "$other/d"), SharedIndexListLookup().collectUrlsToProcess(request, EmptyProgressIndicator()))
  }

  @Test
  fun `the lookup selects the newest entry this IDE can attach and resolves its relative url`(@TempDir dir: Path) {
    val ide = SharedIndexInfrastructureVersion.getIdeVersion()
    // Matches the IDE's version except for a shared-indexes-format of 0, so the entries built with
    // it are not attachable here.
    val other = SharedIndexInfrastructureVersion(ide.capabilities, ide.supportedOs, mapOf("shared-indexes-format" to "0"),
                                                 ide.fileBasedIndexVersionInfos, ide.stubIndexVersions, ide.stubFileElementTypeVersions,
                                                 ide.compositeBinaryStubFileBuilderVersions, ide.hashProviderVersions)
    val now = ZonedDateTime.now()
    val index = mapper.createObjectNode().put("list_version", "1")
    // The newest entry is rejected for its version and unknown-format for its zstd format, which
    // leaves older (two days old) and newer (one day old). The later generation time makes
    // newer.ijx the pick.
    index.putArray("entries").apply {
      add(entry("newest-other-ide.ijx", other, now))
      add(entry("older.ijx", ide, now.minusDays(2)))
      add(entry("newer.ijx", ide, now.minusDays(1)))
      add(entry("unknown-format.ijx", ide, now).put("format", "zstd"))
    }
    val feed = dir.resolve("feed").createDirectories()
    writeXz(feed.resolve("index.json.xz"), index)
    val request = Request(dir.toUri().toString(), listOf(feed.toUri().toString()))

    val result = service<SharedIndexLookup>().lookupSharedIndex(request, ide, EmptyProgressIndicator())!!
    // The entry's relative url is resolved against the feed folder holding the index list.
    assertEquals(feed.resolve("newer.ijx").toUri().toURL().toExternalForm(), result.url)
  }

  private fun entry(url: String, version: SharedIndexInfrastructureVersion, generated: ZonedDateTime): ObjectNode =
    mapper.createObjectNode().put("url", url).put("sha256", url).put("size", 1).put("format", "plain").apply {
      // The metadata records the version and generation time that the lookup compares.
      set<ObjectNode>("metadata", SharedIndexMetadata.writeSharedIndexMetadata("chunk", "project", version, SharedIndexMetadataInfo(), generated))
    }

  private fun writeXz(file: Path, json: ObjectNode) {
    // The mapper writes the JSON straight into the xz stream, and use closes both.
    XZOutputStream(Files.newOutputStream(file), LZMA2Options()).use { mapper.writeValue(it, json) }
  }
}
