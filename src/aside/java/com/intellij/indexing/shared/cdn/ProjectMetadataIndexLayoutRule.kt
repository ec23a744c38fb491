package com.intellij.indexing.shared.cdn

internal class ProjectMetadataIndexLayoutRule(
  val vcsCommitId: String?,
  override val indexPath: String
) : MetadataIndexLayoutRule {
  override fun <T : CdnIndexJsonInfo> updateGroup(group: List<T>): List<T> {
    // Input order is kept, and the first item of each pair wins.
    return group.asSequence()
      .mapNotNull { item ->
        val metadata = item.metadata
        // Items lacking a rule for this path are dropped.
        val rule = metadata.layout.findIndexRule(indexPath) ?: return@mapNotNull null
        // Other rule types throw IllegalArgumentException.
        require(rule is ProjectMetadataIndexLayoutRule) { "Unexpected rule for $item" }
        Item(item, metadata.weakVersion, rule.vcsCommitId)
      }
      // keep a single index for each weakVersion-vcsCommitId pair
      .distinctBy { it.weakVersion to it.vcsCommitId }
      .map { it.item }
      .toList()
  }

  private class Item<T>(val item: T, val weakVersion: String, val vcsCommitId: String?)
}
