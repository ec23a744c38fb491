/*
 * Read-only contract for a CDN entry, giving its key, content length and timestamp.
 */
package com.intellij.indexing.shared.cdn

import java.time.Instant

interface CdnEntry {
    val key: String
    val contentLength: Long
    val timestamp: Instant

    override fun toString(): String
}
