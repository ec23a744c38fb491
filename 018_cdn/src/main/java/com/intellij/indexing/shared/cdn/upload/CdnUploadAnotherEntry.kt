package com.intellij.indexing.shared.cdn.upload

/**
 * Uploads the content of another entry (e.g. a file on disk) under [key].
 */
class CdnUploadAnotherEntry(override val key: String, override val contentType: String, val item: UploadableEntry) : CdnUploadEntry() {
  override val contentLength by item::contentLength
  override val timestamp by item::timestamp

  override fun toString(): String = "UploadAnotherEntry(key=$key, $contentType, $item)"
}
