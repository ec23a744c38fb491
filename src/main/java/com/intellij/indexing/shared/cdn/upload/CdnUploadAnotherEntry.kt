package com.intellij.indexing.shared.cdn.upload

import com.intellij.indexing.shared.cdn.CdnEntry

class CdnUploadAnotherEntry(override val key: String, override val contentType: String, item: CdnEntry) : CdnUploadEntry() {
  val item = item.unwrap() as UploadableEntry
  // length and timestamp come from the entry as passed in, before unwrapping
  override val contentLength by item::contentLength
  override val timestamp by item::timestamp

  /**
   * Here item is the unwrapped property, not the entry as passed in.
   */
  override fun toString(): String = "UploadAnotherEntry(key=$key, $contentType, $item)"
}
