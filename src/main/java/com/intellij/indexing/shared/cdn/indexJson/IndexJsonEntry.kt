/*
 * Common key-bearing type for index.json entries; because it is sealed, a when over its subtypes
 * can be exhaustive.
 */
package com.intellij.indexing.shared.cdn.indexJson

sealed interface IndexJsonEntry {
  val key: String
}
