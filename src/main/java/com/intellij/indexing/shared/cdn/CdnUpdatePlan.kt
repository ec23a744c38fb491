/*
 * Holds one CDN update as entries to add and entries to remove, and prints both lists sorted by
 * key, additions first.
 */
package com.intellij.indexing.shared.cdn

import com.intellij.indexing.shared.cdn.upload.CdnUploadEntry

class CdnUpdatePlan(
  val newEntries: List<CdnUploadEntry> = emptyList(),
  val removeEntries: List<CdnEntry> = emptyList()
) {
  init {
    val intersection = newEntries intersect removeEntries
    // Any item found in both lists, judged by equality, makes construction fail with
    // IllegalArgumentException naming those items.
    require(intersection.isEmpty()) {
      "There is intersection in the CDN update plan. Cannot remove and add items at once: $intersection"
    }
  }

  override fun toString() = buildString {
    append("CdnUpdatePlan(").append('\n')

    newEntries
      .sortedBy { it.key }
      .forEach {
        append("  +: ").append(it).append('\n')
      }

    removeEntries
      .sortedBy { it.key }
      .forEach {
        append("  -: ").append(it).append('\n')
      }

    append(")")
  }
}
