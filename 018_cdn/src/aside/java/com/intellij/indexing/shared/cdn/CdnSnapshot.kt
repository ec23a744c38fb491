package com.intellij.indexing.shared.cdn

/**
 * This class contains Files info on the moment it is created.
 */
internal data class CdnSnapshot(
  val knownKeys: Collection<CdnSnapshotEntry>,
  val knownSharedIndexes: Collection<CdnSnapshotSharedIndexEntry>,
  val knownIndexJsonIndexes: Collection<CdnSnapshotIndexJsonEntry>,
  val knownListJsonIndexes: Collection<CdnSnapshotListJsonEntry>,
)
