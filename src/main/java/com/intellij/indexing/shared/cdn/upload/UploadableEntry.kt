/*
 * A CDN entry whose content is read through a suspending call that may return no stream.
 */
package com.intellij.indexing.shared.cdn.upload

import com.intellij.indexing.shared.cdn.CdnEntry
import java.io.InputStream

interface UploadableEntry : CdnEntry {
  suspend fun openStream(): InputStream?
}
