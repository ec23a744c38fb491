/*
 * A CDN entry whose bytes can be fetched by suspending loadContent.
 */
package com.intellij.indexing.shared.cdn.snapshot

import com.intellij.indexing.shared.cdn.CdnEntry

interface DownloadableEntry : CdnEntry {
  suspend fun loadContent(): ByteArray
}
