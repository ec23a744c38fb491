/*
 * Follows nested CdnUploadAnotherEntry items down to the innermost entry that is not such a
 * wrapper.
 */
package com.intellij.indexing.shared.cdn.upload

import com.intellij.indexing.shared.cdn.CdnEntry

tailrec fun CdnEntry.unwrap(): CdnEntry {
  return when (this) {
    is CdnUploadAnotherEntry -> item.unwrap()
    else -> this
  }
}
