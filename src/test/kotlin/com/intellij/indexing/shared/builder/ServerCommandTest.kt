/*
 * Starts the server command on a daemon thread with a free port and waits until it listens. It
 * then checks GET, HEAD, a byte range and a missing file against one ten-byte file.
 */
package com.intellij.indexing.shared.builder

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Path
import kotlin.concurrent.thread
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ServerCommandTest {
  @Test
  fun `server serves the files of its directory`(@TempDir dir: Path) {
    dir.resolve("project/demo").createDirectories().resolve("index.json").writeText("0123456789")
    val port = freePort()
    // A daemon thread, so the server doesn't keep the test JVM alive.
    thread(isDaemon = true) { main(arrayOf("server", "--server-directory", dir.toString(), "--port", "$port")) }
    awaitListening(port)

    val client = HttpClient.newHttpClient()
    fun send(path: String, method: String = "GET", range: String? = null): HttpResponse<String> {
      // Every request goes through method() with an empty body, so HEAD and GET share one builder.
      val request = HttpRequest.newBuilder(URI("http://127.0.0.1:$port$path")).method(method, HttpRequest.BodyPublishers.noBody())
      range?.let { request.header("Range", it) }
      return client.send(request.build(), HttpResponse.BodyHandlers.ofString())
    }
    val get = send("/project/demo/index.json")
    assertEquals(200, get.statusCode())
    assertEquals("0123456789", get.body())

    val head = send("/project/demo/index.json", "HEAD")
    assertEquals(200, head.statusCode())
    assertEquals("10", head.headers().firstValue("Content-Length").get())
    assertEquals("", head.body())

    // bytes=2-4 is inclusive at both ends, so the three bytes 234 come back, and Content-Range
    // gives 10 as the total.
    val part = send("/project/demo/index.json", range = "bytes=2-4")
    assertEquals(206, part.statusCode())
    assertEquals("234", part.body())
    assertEquals("bytes 2-4/10", part.headers().firstValue("Content-Range").get())

    assertEquals(404, send("/project/demo/missing.json").statusCode())
  }
}
