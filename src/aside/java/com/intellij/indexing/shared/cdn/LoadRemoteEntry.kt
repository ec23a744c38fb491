/*
 * Pairs a CdnEntry with a list of values to notify; equals and hashCode use only toLoad.
 */
package com.intellij.indexing.shared.cdn

internal data class LoadRemoteEntry(val toLoad: CdnEntry) {
  val toNotify = mutableListOf<Any?>()
}
