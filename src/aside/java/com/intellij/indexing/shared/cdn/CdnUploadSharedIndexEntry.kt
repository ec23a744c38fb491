package com.intellij.indexing.shared.cdn

internal class CdnUploadSharedIndexEntry(
  val xz: CdnUploadEntry,
) : List<CdnUploadEntry> by listOf(xz), CdnIndexJsonEntry {
  override val key: String by xz::key
  override fun toString(): String = "CdnUploadSharedIndexEntry(key='$key')"
}
