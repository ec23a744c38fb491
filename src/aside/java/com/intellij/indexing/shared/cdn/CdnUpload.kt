/*
 * Describes a planned set of entries to add and to remove, copies both into lists, and rejects
 * construction if any entry appears in both.
 */
package com.intellij.indexing.shared.cdn

class CdnUpload(newEntries: Iterable<CdnUploadEntry> = emptyList(), removeEntries: Iterable<CdnEntry> = emptyList()) {
  val newEntries = newEntries.toList()
  val removeEntries = removeEntries.toList()

  init {
    val intersection = newEntries intersect removeEntries
    require(intersection.isEmpty()) { "There are intersection in the newCdnPlan. Cannot remove and add items at once: $intersection" }
  }

  override fun toString(): String = buildString {
    append("CdnLocalUpload{")
    appendLine()
    // Sorted by key so the printed order doesn't depend on the input order.
    newEntries.sortedBy { it.key }.forEach { appendLine("  new: $it") }
    removeEntries.sortedBy { it.key }.forEach { appendLine("  obsolete: $it") }
    append("}")
  }
}
