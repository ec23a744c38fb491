/*
 * Declares the accepted build identifiers and a private products endpoint address.
 */
package com.intellij.extras.downloader

/**
 * Entries are compared as exact strings; their order carries no meaning.
 */
val SUPPORTED_IJ_BUILDS: Set<String> = setOf(
    "241",
    "233",
    "232",
    "231",
)

private const val INTELLIJ_LIST_URL = "https://data.services.jetbrains.com/products"
