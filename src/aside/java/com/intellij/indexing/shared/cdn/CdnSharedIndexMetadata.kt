/*
 * Describes one generated shared index and exposes its binary path and index prefixes from its
 * layout rules.
 */
package com.intellij.indexing.shared.cdn

import java.time.Instant

class CdnSharedIndexMetadata(
  val weakVersion: String,
  val generated: Instant,
  val entryName: String,
  val kind: String,
  val os: String,
  val layout: MetadataLayoutRules,
) {
  val sharedIndexBinaryPath get() = layout.ijxPath
  /**
   * Recomputed on each access; duplicate index paths collapse into one set element.
   */
  val indexPrefixes get() = layout.rules.map { it.indexPath }.toSet()

  override fun toString(): String =
    "IndexMetadata(weakVersion='$weakVersion', os=$os, kind=$kind, entry=$entryName)"
}
