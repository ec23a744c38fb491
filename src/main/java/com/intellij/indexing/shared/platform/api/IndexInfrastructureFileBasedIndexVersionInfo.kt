package com.intellij.indexing.shared.platform.api

/**
 * Version of one file-based index in [SharedIndexInfrastructureVersion], and whether a chunk carries its
 * forward index.
 */
data class IndexInfrastructureFileBasedIndexVersionInfo(val version: String, val needsForwardIndex: Boolean)
