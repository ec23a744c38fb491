/*
 * Builds a CdnContext whose download URL is the base URL, trimmed of whitespace and trailing
 * slashes, joined to the entry key.
 */
package com.intellij.indexing.shared.local

import com.intellij.indexing.shared.cdn.CdnContext
import com.intellij.indexing.shared.cdn.CdnEntry

public fun createContext(baseUrl: String): CdnContext =
  object : CdnContext {
    override fun downloadUrl(entry: CdnEntry): String =
      buildString {
        append(baseUrl.trim().trimEnd('/'))
        append("/")
        append(entry.key.trimStart('/'))
      }
  }
