/*
 * Layout rule that groups Maven artifact indexes by group, artifact and major version under a
 * prefix. Within a group it keeps one item per weak version: the one whose own rule for this path
 * has the highest package version.
 */
package com.intellij.indexing.shared.cdn.metadata

import com.intellij.indexing.shared.cdn.CdnIndexJsonItemInfo
import com.intellij.indexing.shared.cdn.VersionComparatorUtil

internal class MavenMetadataMajorVersionIndexLayoutRule(
  groupId: String,
  artifactId: String,
  val version: String,
  prefix: String,
  versionMajor: String,
) : MetadataIndexLayoutRule {
  override val indexPath: String = "$prefix/$groupId:$artifactId:$versionMajor"

  override fun <T : CdnIndexJsonItemInfo> updateGroup(group: List<T>): List<T> {
    val comparator = Comparator<Item<T>> { r1, r2 ->
      VersionComparatorUtil.compare(r1.packageVersion, r2.packageVersion)
    }

    // keep only the newest package version for each weak version
    return group
      .filterGeneratedUsingSupportedIJVersion()
      .mapNotNull { item ->
        val rule = item.metadata.layout.findIndexRule(indexPath) ?: return@mapNotNull null
        // If an item's rule at this path is another rule type, this throws
        // IllegalArgumentException; items with no rule at this path were already dropped.
        require(rule is MavenMetadataMajorVersionIndexLayoutRule) { "Unexpected rule for $item" }
        Item(item, item.metadata.weakVersion, rule.version)
      }
      .groupBy { it.weakVersion }
      .values
      .mapNotNull { it.maxWithOrNull(comparator) }
      .map { it.item }
  }

  private class Item<T>(
    val item: T,
    val weakVersion: String,
    val packageVersion: String,
  )
}
