/*
 * Wraps a snapshot's shared-index entries and metadata, delegated to info, as a
 * CdnIndexJsonItemInfo carrying url; toString prints only the index entry and sha256.
 */
package com.intellij.indexing.shared.cdn.rebuild

import com.intellij.indexing.shared.cdn.CdnIndexJsonItemInfo
import com.intellij.indexing.shared.cdn.snapshot.CdnSnapshotSharedIndexEntriesAndMetadata

class CdnIndexJsonRebuildItemInfo(
  override val url: String,
  info: CdnSnapshotSharedIndexEntriesAndMetadata
) : CdnIndexJsonItemInfo, CdnSnapshotSharedIndexEntriesAndMetadata by info {
  override fun toString() = "CdnIndexJsonRebuildItemInfo(indexEntry=${entries.indexEntry}, sha256=${sha256})"
}
