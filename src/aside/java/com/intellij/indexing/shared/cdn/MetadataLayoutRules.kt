/*
 * Holds the layout rules for an ijxPath. init rejects duplicate indexPath values.
 */
package com.intellij.indexing.shared.cdn

data class MetadataLayoutRules(val ijxPath: String, val rules: List<MetadataIndexLayoutRule> = emptyList()) {
  init {
    require(rules.map { it.indexPath }.distinct().size == rules.size) { "Duplicate rules found: $rules" }
  }
  /**
   * Returns null when no rule has this indexPath.
   */
  fun findIndexRule(indexPath: String) = rules.find { it.indexPath == indexPath }
}
