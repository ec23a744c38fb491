/*
 * Default layout rule that keeps only items passing filterGeneratedUsingSupportedIJVersion and
 * drops repeats of a weak version and supported OS pair; distinctBy keeps the first, so input
 * order decides which item survives.
 */
package com.intellij.indexing.shared.cdn.metadata

import com.intellij.indexing.shared.cdn.CdnIndexJsonItemInfo

internal class DefaultMetadataIndexLayoutRule(override val indexPath: String) : MetadataIndexLayoutRule {
  override fun <T : CdnIndexJsonItemInfo> updateGroup(group: List<T>): List<T> {
    return group
      .filterGeneratedUsingSupportedIJVersion()
      .distinctBy { it.metadata.weakVersion to it.metadata.supportedOs }
      .toList()
  }

  override fun toString(): String {
    return indexPath
  }
}
