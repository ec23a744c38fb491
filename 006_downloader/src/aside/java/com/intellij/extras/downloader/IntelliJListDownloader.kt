/*
 * Declares the set of supported build numbers and the product list address.
 */
package com.intellij.extras.downloader

@Suppress("SpellCheckingInspection")
val SUPPORTED_IJ_BUILDS = setOf(
    "233",
    "232",
    "231",
    "223"
)

private const val INTELLIJ_LIST_URL = "https://data.services.jetbrains.com/products"
