/*
 * Describes a key-indexed view of CDN entries: raw keys and entries, lookup by key, and the shared
 * indexes, index.json and list.json entries recognised among them.
 */
package com.intellij.indexing.shared.cdn.snapshot

import com.intellij.indexing.shared.cdn.CdnEntry
import com.intellij.indexing.shared.cdn.indexJson.CdnSnapshotIndexJsonEntry
import com.intellij.indexing.shared.cdn.listJson.CdnSnapshotListJsonEntry

interface CdnSnapshot {
  val keys: Set<String>
  val entries: Collection<CdnEntry>

  val sharedIndexes: Collection<CdnSnapshotSharedIndexEntries>
  val indexJsons: Collection<CdnSnapshotIndexJsonEntry>
  val listJsons: Collection<CdnSnapshotListJsonEntry>

  fun findEntry(key: String): CdnEntry?
}
