/*
 * Holds a private products endpoint URL and a public set of supported build strings.
 */
package com.intellij.extras.downloader

private const val INTELLIJ_LIST_URL = "https://data.services.jetbrains.com/products"
/**
 * setOf keeps insertion order when iterated.
 */
val SUPPORTED_IJ_BUILDS = setOf("251", "243", "242", "241")
