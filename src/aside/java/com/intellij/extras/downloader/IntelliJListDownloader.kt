/*
 * Holds the product list endpoint and supported IntelliJ build numbers.
 */
package com.intellij.extras.downloader

private const val INTELLIJ_LIST_URL: String = "https://data.services.jetbrains.com/products"

public val SUPPORTED_IJ_BUILDS: Set<String> = setOf("232", "231", "223", "222")
