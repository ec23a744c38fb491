package com.intellij.indexing.shared.ultimate.java.jdk

import com.intellij.openapi.projectRoots.impl.jdkDownloader.JdkItem
import java.nio.file.Path

data class JdkDownloadItem(val jdk: JdkItem, private val download: () -> JdkItemPaths) {
  // The download runs only on first access to home
  private val installJdk = lazy { download() }

  /**
   * Threads reading home during that download wait until it finishes.
   */
  val home: Path get() = installJdk.value.homePath
}
