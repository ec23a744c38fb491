/*
 * Narrows a group of index items to recent ones that pass the IJ version filter, keeping one item
 * per pair of weakVersion and the commit id that the item's own layout records for this index
 * path.
 */
package com.intellij.indexing.shared.cdn.metadata

import com.intellij.indexing.shared.cdn.CdnIndexJsonItemInfo
import com.intellij.indexing.shared.cdn.PROJECT_INDEXES_EXPIRATION_IN_DAYS

internal class ProjectMetadataIndexLayoutRule(val vcsCommitId: String?, override val indexPath: String) : MetadataIndexLayoutRule {
  class Item<T>(val item: T, val weakVersion: String, val vcsCommitId: String?)

  override fun <T : CdnIndexJsonItemInfo> updateGroup(group: List<T>): List<T> =
    group
      .filter { generatedLessThanPassedDaysAgo(it, PROJECT_INDEXES_EXPIRATION_IN_DAYS) }
      .filterGeneratedUsingSupportedIJVersion()
      .asSequence()
      .mapNotNull {
        val metadata = it.metadata
        // Items without a rule for this path are dropped, and a rule of another type throws
        // IllegalArgumentException.
        val rule = metadata.layout.findIndexRule(indexPath) ?: return@mapNotNull null
        require(rule is ProjectMetadataIndexLayoutRule) { "Unexpected rule for $it" }
        Item(it, metadata.weakVersion, rule.vcsCommitId)
      }
      .distinctBy { it.weakVersion to it.vcsCommitId }
      .map { it.item }
      .toList()
}
