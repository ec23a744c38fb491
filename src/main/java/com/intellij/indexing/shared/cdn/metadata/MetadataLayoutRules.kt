/*
 * Pairs ijxPath with index rules whose index paths must be distinct, so findIndexRule returns the
 * single match or null.
 */
package com.intellij.indexing.shared.cdn.metadata

data class MetadataLayoutRules(val ijxPath: String, val rules: List<MetadataIndexLayoutRule> = emptyList()) {
  init {
    require(rules.map { it.indexPath }.distinct().size == rules.size) { "Duplicate rules found: $rules" }
  }

  fun findIndexRule(indexPath: String): MetadataIndexLayoutRule? = rules.find { it.indexPath == indexPath }
}
