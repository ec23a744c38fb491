/*
 * Contract for layout rules: an index path and a filter that reduces one group's items.
 */
package com.intellij.indexing.shared.cdn.metadata

import com.intellij.indexing.shared.cdn.CdnIndexJsonItemInfo

interface MetadataIndexLayoutRule {
  val indexPath: String

  fun <T: CdnIndexJsonItemInfo> updateGroup(group: List<T>): List<T>
}
