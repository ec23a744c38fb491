package com.intellij.extras.downloader

import com.intellij.extras.common.http.downloadFile
import java.nio.file.Files
import java.nio.file.Path

public class IntelliJDownloader(private val userAgent: String = DEFAULT_USER_AGENT) {
  private val listDownloader = IntelliJListDownloader(userAgent)

  internal fun prepareDownload(item: IntelliJListItem): IntelliJDownloadRequest = listDownloader.prepareDownload(item)

  /**
   * Download a given [request] to the [targetFile]. If the [request] has no SHA-256 sum, kotlin.IllegalArgumentException will be thrown.
   * Controls size and checks sha256, and if checks fail, throws an error.
   */
  public fun downloadIntelliJ(request: IntelliJListItem, targetFile: Path): Unit =
    prepareDownload(request)
      .also { requireFilledRequest(it) }
      .run { downloadIntelliJ(this, targetFile) }

  /**
   * Unlike the list-item overload, this one does not reject a request without SHA-256 itself; the
   * null is passed on to downloadFile.
   */
  public fun downloadIntelliJ(request: IntelliJDownloadRequest, targetFile: Path) {
    // An existing file at the target is removed first, so the download starts from an empty target
    // path.
    Files.deleteIfExists(targetFile)
    userAgent.downloadFile(request.downloadUrl, request.sha256, request.size, targetFile)
  }

  /**
   * List all available versions and specify which of them are supported
   */
  public fun listAvailableIntelliJBasedIDEs(): List<IntelliJListItem> = listDownloader.downloadList()
}
