/*
 * Presents a locally stored snapshot index as CdnIndexJsonInfo, deriving its size and compression
 * from ijx.
 */
package com.intellij.indexing.shared.cdn

interface CdnSharedIndexLocalInfo : CdnIndexJsonInfo {
  val ijx: CdnSnapshotSharedIndexEntry

  /**
   * Read from ijx.indexEntry on each access.
   */
  override val contentLength: Long
    get() = ijx.indexEntry.contentLength

  override val compression: CdnSnapshotSharedIndexEntryCompression
    get() = ijx.compression
}
