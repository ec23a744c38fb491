/*
 * Layout rule whose index path joins prefix, groupId, artifactId and major version. updateGroup
 * keeps one entry for each weak version: the one whose own rule for this path has the highest full
 * version.
 */
package com.intellij.indexing.shared.cdn

internal class MavenMetadataMajorVersionIndexLayoutRule(groupId: String,
                                                        artifactId: String,
                                                        val version: String,
                                                        prefix: String,
                                                        versionMajor: String) : MetadataIndexLayoutRule {
  override val indexPath: String = "${prefix}/${groupId}:$artifactId:$versionMajor"

  private class Item<T>(val item: T, val weakVersion: String, val packageVersion: String)

  override fun <T : CdnIndexJsonInfo> updateGroup(group: List<T>): List<T> {
    /**
     * Orders entries by the version string from each entry's own rule, using
     * VersionComparatorUtil.
     */
    val comparator = Comparator<Item<T>> { r1, r2 ->
      VersionComparatorUtil.compare(r1.packageVersion, r2.packageVersion)
    }

    /**
     * Entries that fail generatedUsingSupportedIJVersion are skipped first.
     */
    val items = group.asSequence()
      .filter { it.generatedUsingSupportedIJVersion() }
      .mapNotNull { item ->
        val metadata = item.metadata
        // Entries whose layout has no rule for this path are dropped.
        val rule = metadata.layout.findIndexRule(indexPath) ?: return@mapNotNull null
        // Any other rule type at the same path throws.
        if (rule !is MavenMetadataMajorVersionIndexLayoutRule) throw IllegalArgumentException("Unexpected rule for $item")

        Item(item, metadata.weakVersion, rule.version)
      }

    // for each weak version keep only the item with the highest package version
    return items.groupBy { it.weakVersion }
      .values
      .mapNotNull { it.maxWithOrNull(comparator) }
      .map { it.item }
  }
}
