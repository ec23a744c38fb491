package com.intellij.extras.downloader

import com.intellij.extras.common.http.checkSha256
import com.intellij.extras.common.http.checkSize
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.isDirectory

public class IntelliJCachingDownloader(
  private val cacheDir: Path,
  userAgent: String = DEFAULT_USER_AGENT,
) {
  private val downloader = IntelliJDownloader(userAgent)

  init {
    // A missing directory is accepted here; only an existing path that is not a directory is
    // rejected.
    require(!cacheDir.exists() || cacheDir.isDirectory()) { "$cacheDir should be a directory" }
  }

  /**
   * Download a given [request] to [cacheDir]. If the [request] has no SHA-256 sum, kotlin.IllegalArgumentException will be thrown.
   * Controls size and checks sha256, and if checks fail, re-downloads
   * @return A [Path] to the downloaded archive
   */
  public fun downloadIntelliJ(request: IntelliJListItem): Path = downloadIntelliJ(downloader.prepareDownload(request))

  /**
   * Download a given [request] to [cacheDir]. If the [request] has no SHA-256 sum, kotlin.IllegalArgumentException will be thrown.
   * Controls size and checks sha256, and if checks fail, re-downloads
   * @return A [Path] to the downloaded archive
   */
  public fun downloadIntelliJ(request: IntelliJDownloadRequest): Path {
    val target = cacheDir.resolve(request.targetFileName())
    // A cached file is reused only if it passes the checks; otherwise the downloader deletes it
    // and fetches it again.
    if (!check(request, target)) downloader.downloadIntelliJ(request, target)
    else log.info("$target will be re-used")
    return target
  }

  private fun check(request: IntelliJDownloadRequest, target: Path): Boolean {
    // Throws before touching the file when the request has no SHA-256, so the !! below cannot
    // fail.
    requireFilledRequest(request)
    if (!target.exists()) {
      log.info("$target does not exist")
      return false
    }
    // Any failed check is logged and turned into false instead of being rethrown, which triggers a
    // re-download.
    val result = runCatching {
      // The size check is skipped when the size is unknown; the SHA-256 check always runs.
      if (request.size != null) {
        checkSize(request.size, target)
      }
      checkSha256(request.sha256!!, target)
    }
    result.exceptionOrNull()?.let {
      log.info(it.message ?: "")
    }
    return result.isSuccess
  }
}
