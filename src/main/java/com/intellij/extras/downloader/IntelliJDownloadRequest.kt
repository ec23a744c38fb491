package com.intellij.extras.downloader

/**
 * Information needed to download and check an IntelliJ-based IDE distribution.
 */
public data class IntelliJDownloadRequest(
  val downloadUrl: String,
  val sha256: String? = null,
  val size: Long? = null,
) {
  /**
   * Last URL path segment without its query, e.g. "a/b/ide.tar.gz?x=1" gives "ide.tar.gz".
   */
  public fun targetFileName(): String = downloadUrl.split("/").last().run { substringBefore("?") }
}
