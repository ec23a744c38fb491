/*
 * Upload entry whose bytes come from a supplied function that runs at most once, on first access
 * to content. The timestamp is set at construction.
 */
package com.intellij.indexing.shared.cdn.upload

import java.time.Instant

internal class CdnUploadDataEntry(override val key: String, override val contentType: String, compute: () -> ByteArray) :
  CdnUploadEntry() {
  override val timestamp: Instant =
    Instant.now()
  val content: ByteArray by lazy { compute() }
  /**
   * Reading the length forces that computation.
   */
  override val contentLength: Long get() = content.size.toLong()

  override fun toString(): String {
    return "UploadDataEntry(key=$key, $contentType)"
  }
}
