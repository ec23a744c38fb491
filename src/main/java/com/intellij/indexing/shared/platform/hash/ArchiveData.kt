/*
 * Holds an archive's version-free id and its CRC table, which is loaded lazily.
 */
package com.intellij.indexing.shared.platform.hash

internal data class ArchiveData(val name: String, val crcs: Lazy<Map<String, Long>>)
