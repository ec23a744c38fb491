/*
 * Drives the tool through main with a JSON config file. One run builds into the local server
 * folder with a local IDE; the other downloads an IDE from a local server and uploads to S3Proxy.
 * Both share runConfig, which writes the project and config, and assertLayout, which checks the
 * keys both layouts must hold.
 */
package com.intellij.indexing.shared.builder

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.TimeUnit
import kotlin.io.path.createDirectories
import kotlin.io.path.invariantSeparatorsPathString
import kotlin.io.path.isRegularFile
import kotlin.io.path.writeText
import kotlin.streams.toList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir

class JsonConfigTest {
  @TempDir
  lateinit var dir: Path

  private fun runConfig(ij: String, ijType: String, upload: String, git: Boolean = false): Path {
    // The project is dir/project with one Java file; parent.parent climbs from Main.java back to
    // it.
    val project = dir.resolve("project/src").createDirectories().resolve("Main.java").apply { writeText("class Main {}") }.parent.parent
    if (git) {
      // The git case commits the project so it has a HEAD commit; user name and email are passed
      // inline so the commit works without global git config.
      for (command in listOf("init -q", "add .", "-c user.name=t -c user.email=t@t commit -q -m init")) {
        assertEquals(0, ProcessBuilder(listOf("git") + command.split(" ")).directory(project.toFile()).inheritIO().start().waitFor())
      }
    }
    val config = dir.resolve("config.json")
    config.writeText("""{"project": "$project", "project-id": "Demo", "ijs": [{"ij": "$ij", "ij-type": "$ijType"}],
                        "compression": "XZ", "timeout-minutes": 10, "data-directory": "${dir.resolve("data")}", $upload}""")
    main(arrayOf(config.toString()))
    // Only the local build lands here; the S3 test reads its keys from the bucket instead.
    return dir.resolve("data/server")
  }

  private fun assertLayout(keys: List<String>) {
    // The project-id Demo is expected lower-cased in the path.
    assertTrue("project/demo/index.json.xz" in keys, keys.toString())
    assertTrue(keys.any { it.startsWith("data/") && it.endsWith(".ijx.xz") }, keys.toString())
  }

  @Test
  fun `a config with a local IDE builds into the server folder`() {
    val server = runConfig(Paths.get("stubs/ide").toAbsolutePath().toString(), "local", """"base-url": "http://127.0.0.1:1/cdn"""")
    assertLayout(Files.walk(server).use { files -> files.filter { it.isRegularFile() }.map { server.relativize(it).invariantSeparatorsPathString }.toList() })
  }

  // A git project has two index.json files, and the surefire run has two processors: an upload that holds a
  // Default thread per index.json while it waits for Default work hangs, and the timeout ends it.
  @Test
  @Timeout(value = 5, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
  fun `a config with a downloaded IDE uploads to S3`() {
    // S3Proxy runs without authorization, but these properties give the AWS client credentials to
    // find.
    System.setProperty("aws.accessKeyId", "local")
    System.setProperty("aws.secretAccessKey", "local")
    val http = HttpClient.newHttpClient()
    fun get(url: String) = http.send(HttpRequest.newBuilder(URI(url)).build(), HttpResponse.BodyHandlers.ofString())
    // Creates the indexes bucket with a PUT before the upload.
    http.send(HttpRequest.newBuilder(URI("$s3Proxy/indexes")).PUT(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString())
    val url = serve(standInIdeArchive(dir.resolve("served")).parent) + "/ide.tar.gz"
    runConfig(url, "url", """"upload-to-s3": {"public-url": "$s3Proxy/indexes", "bucket": "indexes", "api-url": "$s3Proxy", "root-in-bucket": "cdn"}""", git = true)

    // Keys are scraped from the bucket listing XML; each starts with the root-in-bucket cdn, which
    // the regex cuts off.
    val keys = Regex("<Key>cdn/([^<]+)</Key>").findAll(get("$s3Proxy/indexes").body()).map { it.groupValues[1] }.toList()
    assertLayout(keys)
    // A git project also gets a per-commit index.json under vcs and a project list.
    assertTrue(keys.any { it.startsWith("project/demo/vcs/") && it.endsWith("/index.json.xz") } && "project/list.json.xz" in keys, keys.toString())
    assertEquals(200, get("$s3Proxy/indexes/cdn/${keys.first { it.startsWith("data/") }}").statusCode())
  }
}
