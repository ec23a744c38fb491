/*
 * Wraps a group name and derives its index.json.xz path inside that group folder.
 */
package com.intellij.indexing.shared.cdn

data class CdnIndexJsonGroup(val group: String) {
  val indexEntryXzPath: String = "$group/index.json.xz"
}
