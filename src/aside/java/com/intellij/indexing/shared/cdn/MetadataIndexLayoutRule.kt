/*
 * Rule keyed by indexPath that filters a group of CDN index entries.
 */
package com.intellij.indexing.shared.cdn

interface MetadataIndexLayoutRule {
  val indexPath: String

  fun <T : CdnIndexJsonInfo> updateGroup(group: List<T>): List<T>
}
