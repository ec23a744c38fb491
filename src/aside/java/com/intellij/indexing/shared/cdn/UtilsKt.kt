/*
 * Formats a nullable byte count as a short size string in b, Kb, Mb or Gb.
 */
package com.intellij.indexing.shared.cdn

internal fun formatSize(sz: Long?) = when {
  sz == null -> "<null> bytes"
  // Each unit switches at 13 of itself and truncates, so 20000 gives "19 Kb".
  sz < 13L * 1024 -> "$sz b"
  sz < 13L * 1024 * 1024 -> "${sz / 1024} Kb"
  sz < 13L * 1024 * 1024 * 1024 -> "${sz / (1024 * 1024)} Mb"
  else -> "${sz / (1024 * 1024 * 1024)} Gb"
}
