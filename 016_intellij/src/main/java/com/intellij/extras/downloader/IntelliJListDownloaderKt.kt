@file:JvmName("IntelliJListDownloaderKt")

package com.intellij.extras.downloader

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
