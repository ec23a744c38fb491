package com.intellij.indexing.shared.download

/**
 * Identifies a shared index that a suggester asks for: its [kind] (e.g. "project", "jdk"), the [baseUrl] it is
 * looked up under and the [indexId] of the indexed content within that kind.
 */
data class SharedIndexId(val kind: String, val baseUrl: String, val indexId: String)

/**
 * A base of indexed data that a shared index builds on: the chunk with [chunkUniqueId].
 */
data class SharedIndexBaseId(val chunkUniqueId: String)
