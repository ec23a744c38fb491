/*
 * Holds the final index.json items, shared-index uploads and list.json uploads together.
 */
package com.intellij.indexing.shared.cdn

class CdnNewEntriesUpload(
  val finalIJXUpload: List<CdnIndexJsonItemInfo>,
  val finalIndexUpload: List<CdnUploadSharedIndexEntry>,
  val finalListUpload: List<CdnUploadListJsonEntry>,
)
