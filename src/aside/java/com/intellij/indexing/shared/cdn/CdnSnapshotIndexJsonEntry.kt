/*
 * Wraps a single CDN entry whose key must end in /index.json.xz and presents it as a one-element
 * list.
 */
package com.intellij.indexing.shared.cdn

class CdnSnapshotIndexJsonEntry(
  val jsonXzEntry: CdnEntry
) : List<CdnEntry> by listOf(jsonXzEntry), CdnIndexJsonEntry {
  override val key: String get() = jsonXzEntry.key

  init {
    require(jsonXzEntry.key.endsWith("/index.json.xz")) { "Invalid Item paths $jsonXzEntry" }
  }

  override fun toString(): String = "CdnSnapshotIndexJsonEntry(${jsonXzEntry.key})"
  /**
   * Equality compares the wrapped one-element lists, consistent with hashCode, which hashes the
   * same elements.
   */
  override fun equals(other: Any?): Boolean = other is CdnSnapshotIndexJsonEntry && other.toList() == toList()
  override fun hashCode(): Int = toTypedArray().contentHashCode()
}
