/*
 * Bundles the plain, xz-compressed and SHA-256 entries of one snapshot list into a read-only list
 * of those three entries, in that order. The constructor checks each key's suffix, the plain JSON
 * is parsed only when first needed, and equality compares the three entries in order.
 */
package com.intellij.indexing.shared.cdn

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import java.util.Objects

class CdnSnapshotListJsonEntry(
  val jsonEntry: CdnSnapshotEntry,
  val jsonXzEntry: CdnSnapshotEntry,
  val jsonSha256: CdnSnapshotEntry
) : List<CdnSnapshotEntry> by listOf(jsonEntry, jsonXzEntry, jsonSha256) {
  init {
    require(jsonEntry.key.endsWith("/list.json")) { "Invalid Item paths $jsonEntry" }
    require(jsonXzEntry.key.endsWith("/list.json.xz")) { "Invalid Item paths $jsonXzEntry" }
    require(jsonSha256.key.endsWith("/list.json.sha256")) { "Invalid Item paths $jsonSha256" }
  }

  /**
   * Parsed once; a root that is not an object, such as an array, throws.
   */
  internal val json: ObjectNode by lazy {
    jsonEntry.inputStream().use { ObjectMapper().readTree(it) as? ObjectNode }
    ?: throw IllegalArgumentException("Root node must be Object node in $this")
  }

  override fun toString(): String {
    return "CdnSnapshotListJsonEntry(${jsonEntry.key})"
  }

  override fun equals(other: Any?): Boolean {
    return other is CdnSnapshotListJsonEntry && other.toList() == this.toList()
  }

  override fun hashCode(): Int {
    // Hashes the same three entries that equals compares.
    return Objects.hash(*this.toTypedArray())
  }
}
