package com.intellij.indexing.shared.cdn

/**
 * Candidate entries of a shared index: .zip, .index.json and .list.json files.
 */
data class CdnSnapshotCandidateEntries(
  val candidateSharedIndexFiles: Set<CdnSnapshotEntry>,
  val candidateIndexJsonEntries: Set<CdnSnapshotEntry>,
  val candidateListJsonEntries: Set<CdnSnapshotEntry>
)
