/*
 * Lets an upload entry act as an IndexJsonEntry, reading the key from that upload entry on each
 * access.
 */
package com.intellij.indexing.shared.cdn.indexJson

import com.intellij.indexing.shared.cdn.upload.CdnUploadEntry

data class IndexJsonUploadEntry(val xz: CdnUploadEntry) : IndexJsonEntry {
  override val key: String get() = xz.key
}
