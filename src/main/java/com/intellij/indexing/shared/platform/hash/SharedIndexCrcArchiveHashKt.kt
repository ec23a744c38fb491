@file:JvmName("SharedIndexCrcArchiveHashKt")

package com.intellij.indexing.shared.platform.hash

import com.intellij.util.text.nullize
import org.jetbrains.annotations.VisibleForTesting

/**
 * Matches a dash followed by digits and dots, for example "-31.1".
 */
private val VERSION_PATTERN = Regex("-([\\d.]+)")

/**
 * Extracts an identifier of the archive based on its name, dropping the extension and version suffixes.
 * Returns `null` if nothing remains of the name.
 */
@VisibleForTesting
internal fun getArchiveId(fileName: String): String? {
  // For example, "guava-31.1.jar" becomes "guava-31.1" and then "guava", while ".jar" becomes "",
  // which nullize turns into null.
  return VERSION_PATTERN.replace(fileName.substringBeforeLast("."), "").nullize()
}
