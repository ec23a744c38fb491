/*
 * Sealed base that adds a content type to CDN entries; the constants supply common MIME types.
 */
package com.intellij.indexing.shared.cdn.upload

import com.intellij.indexing.shared.cdn.CdnEntry

sealed class CdnUploadEntry : CdnEntry {
  abstract val contentType: String

  companion object {
    const val XZ: String = "application/xz"
    const val JSON: String = "application/json"
    const val TEXT: String = "text/plain"
  }
}
