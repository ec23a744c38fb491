/*
 * Describes one CDN snapshot entry by key, length and timestamp, and opens its content on demand
 * through a supplied function that receives the entry itself. Equality and hashing use only the
 * key.
 */
package com.intellij.indexing.shared.cdn

import java.io.BufferedInputStream
import java.io.InputStream
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/**
 * Basic information about CDN entry, not including content or download information.
 * Use [inputStream] to download content.
 */
data class CdnSnapshotEntry(
  override val key: String,
  override val contentLength: Long,
  val timestamp: Instant,
  private val openInputStream: (CdnSnapshotEntry) -> InputStream
) : CdnEntry {
  override fun inputStream(): InputStream {
    val inputStream = openInputStream(this)
    val bufferSize = 1024 * 1024
    // Returns an already buffered stream as it is, and wraps any other stream in a 1 MiB buffer.
    return inputStream as? BufferedInputStream ?: BufferedInputStream(inputStream, bufferSize)
  }

  /**
   * Entries with the same key but a different length or timestamp are equal, so a set keeps one
   * entry per key.
   */
  override fun equals(other: Any?): Boolean = other is CdnSnapshotEntry && other.key == key
  override fun hashCode(): Int = key.hashCode()

  override fun toString(): String {
    return "SnapshotEntry(key='$key' ${contentLength.formatSize()}, ${timestamp.formatDateTime()})"
  }

  private fun Instant.formatDateTime(): String =
    ZonedDateTime.ofInstant(this, ZoneId.of("UTC")).format(DateTimeFormatter.RFC_1123_DATE_TIME)

  private fun Long?.formatSize(): String = when {
    this == null -> "<null> bytes"
    // Each unit is used below 13 of the next: 13000 prints "13000 b", while 20480 prints "20 Kb"
    // because integer division truncates.
    this < 13 * 1024L -> "$this b"
    this < 13 * 1024L * 1024L -> "${this / 1024L} Kb"
    this < 13 * 1024L * 1024L * 1024L -> "${this / 1024L / 1024L} Mb"
    else -> "${this / 1024L / 1024L / 1024L} Gb"
  }
}
