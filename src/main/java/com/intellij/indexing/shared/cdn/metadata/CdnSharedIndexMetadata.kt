/*
 * Holds one shared index entry's metadata and derives the entry path and the set of JSON group
 * paths from its layout rules.
 */
package com.intellij.indexing.shared.cdn.metadata

import java.time.Instant

class CdnSharedIndexMetadata internal constructor(
  val weakVersion: String,
  val generated: Instant,
  val entryName: String,
  val kind: String,
  val os: String,
  val supportedOs: Set<String>,
  val layout: MetadataLayoutRules,
) {
  val indexEntryPath: String get() = layout.ijxPath

  /**
   * Rules that share an index path collapse into one element of the set.
   */
  val indexJsonGroups: Set<String> get() = layout.rules.mapTo(mutableSetOf(), MetadataIndexLayoutRule::indexPath)

  override fun toString(): String = "IndexMetadata(kind=$kind, entry=$entryName, weakVersion=$weakVersion, os=$os, supportedOs=$supportedOs)"
}
