/*
 * Bundles the affected index items with the index.json and list.json upload entries to update, as
 * a plain holder with no checks.
 */
package com.intellij.indexing.shared.cdn.layout

import com.intellij.indexing.shared.cdn.CdnIndexJsonItemInfo
import com.intellij.indexing.shared.cdn.upload.CdnUploadEntry

class CdnAffectedLayout(
  val affectedIndexes: List<CdnIndexJsonItemInfo>,
  val indexJsonsToUpdate: List<CdnUploadEntry>,
  val listJsonsToUpdate: List<CdnUploadEntry>,
)
