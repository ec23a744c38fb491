/*
 * Wraps the XZ upload of a list file and exposes its key.
 */
package com.intellij.indexing.shared.cdn.listJson

import com.intellij.indexing.shared.cdn.upload.CdnUploadEntry

data class ListJsonUploadEntry(val xz: CdnUploadEntry) {
  val key get() = xz.key
}
