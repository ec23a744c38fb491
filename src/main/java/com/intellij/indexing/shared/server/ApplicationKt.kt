/*
 * Serves files under a local directory over HTTP with an embedded Netty server, answering HEAD
 * requests and byte-range requests.
 */
@file:JvmName("ApplicationKt")

package com.intellij.indexing.shared.server

import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.http.content.files
import io.ktor.server.http.content.static
import io.ktor.server.http.content.staticRootFolder
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.autohead.AutoHeadResponse
import io.ktor.server.plugins.partialcontent.PartialContent
import io.ktor.server.routing.routing
import java.nio.file.Path

fun startServerOnLocalIndexes(baseDir: Path, port: Int, host: String) {
  // start(wait = true) blocks the calling thread while the server runs, so this function does not
  // return while serving.
  embeddedServer(Netty, port, host,
                 module = { configureRouting(baseDir) }).start(wait = true)
}

private fun Application.configureRouting(baseDir: Path) {
  install(AutoHeadResponse)

  routing {
    static("/") {
      install(PartialContent) {
        // Allows at most one byte range per request.
        maxRangeCount = 1
      }

      staticRootFolder = baseDir.toFile()
      // Resolving "." against staticRootFolder serves the whole of baseDir, so URL paths under "/"
      // map onto files below that directory.
      files(".")
    }

  }
}
