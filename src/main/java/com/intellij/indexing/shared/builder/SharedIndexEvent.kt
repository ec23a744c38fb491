/*
 * Immutable value record of one event, compared by its type, kind and chunk id.
 */
package com.intellij.indexing.shared.builder

data class SharedIndexEvent(
  val type: String,
  val kind: String,
  val chunkUniqueId: String
)
