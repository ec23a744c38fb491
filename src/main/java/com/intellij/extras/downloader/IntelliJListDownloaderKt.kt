@file:JvmName("IntelliJListDownloaderKt")

package com.intellij.extras.downloader

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.intellij.extras.common.http.closeClient
import com.intellij.extras.common.http.newClient
import okhttp3.Request

/**
 * Base endpoint of the public JetBrains product data service.
 */
private const val INTELLIJ_LIST_URL = "https://data.services.jetbrains.com/products"

/**
 * Supported IntelliJ platform versions
 */
public val SUPPORTED_IJ_BUILDS: Set<String> =
  """
  253
  252
  251
  243
  242
  241
  233
  232
  """.trimIndent().split("\n").toSet()

/**
 * Reads the list of IDE downloads from the product data service (the system property `intellij.list.url` points
 * it elsewhere, e.g. at a server on this machine).
 */
public class IntelliJListDownloader(private val userAgent: String = DEFAULT_USER_AGENT) {
  private val listUrl = System.getProperty("intellij.list.url", INTELLIJ_LIST_URL)

  /**
   * One item per release and platform download of the known products, builds in [SUPPORTED_IJ_BUILDS] only.
   */
  public fun downloadList(): List<IntelliJListItem> {
    val codes = IntelliJBasedProduct.values().map { it.productCode }
    val products = jacksonObjectMapper().readTree(fetch(listUrl))
    return products.filter { it.path("code").asText() in codes }.flatMap { product ->
      product.path("releases").filter { it.path("build").asText().substringBefore('.') in SUPPORTED_IJ_BUILDS }.flatMap { release ->
        release.path("downloads").fields().asSequence().mapNotNull { (platform, download) ->
          IntelliJListItem(
            productCode = product.path("code").asText(),
            name = product.path("name").asText(),
            platform = PLATFORMS[platform] ?: return@mapNotNull null,
            isRelease = release.path("type").asText() == "release",
            majorVersion = release.path("majorVersion").asText(),
            version = release.path("version").asText(),
            build = release.path("build").asText(),
            downloadLink = download.path("link").asText(),
            downloadSize = download.path("size").asLong(),
            checksumLink = download.path("checksumLink").asText(),
          )
        }.toList()
      }
    }
  }

  /**
   * The SHA-256 is the first word of the text at the item's checksum link.
   */
  public fun prepareDownload(item: IntelliJListItem): IntelliJDownloadRequest {
    val sha256 = fetch(item.checksumLink).trim().substringBefore(' ')
    return IntelliJDownloadRequest(item.downloadLink, sha256, item.downloadSize)
  }

  private fun fetch(url: String): String {
    val client = newClient()
    try {
      client.newCall(Request.Builder().url(url).header("User-Agent", userAgent).build()).execute().use { response ->
        check(response.isSuccessful) { "Failed to get $url: HTTP ${response.code}" }
        return response.body!!.string()
      }
    }
    finally {
      closeClient(client)
    }
  }

  private companion object {
    val PLATFORMS = mapOf(
      "windows" to IntelliJPlatform.Windows,
      "linux" to IntelliJPlatform.Linux,
      "mac" to IntelliJPlatform.Mac,
      "macM1" to IntelliJPlatform.MacM1,
    )
  }
}
