/*
 * Holds the shared logger, default user agent and checksum precondition used by both downloaders.
 */
@file:JvmName("IntelliJDownloaderKt")

package com.intellij.extras.downloader

import org.slf4j.LoggerFactory

internal val log = LoggerFactory.getLogger(IntelliJDownloader::class.java)

public const val DEFAULT_USER_AGENT: String = "JetBrains Runner"

public fun requireFilledRequest(request: IntelliJDownloadRequest) {
  // Only a null sha256 is rejected, with IllegalArgumentException.
  require(request.sha256 != null) { "Cannot download an IntelliJ-based IDE without checksum check" }
}
