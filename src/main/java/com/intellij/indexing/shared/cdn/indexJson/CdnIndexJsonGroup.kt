/*
 * Builds a group's archive key, e.g. group "a" gives "a/index.json.xz".
 */
package com.intellij.indexing.shared.cdn.indexJson

data class CdnIndexJsonGroup(val group: String) {
  val indexJsonKey = "$group/index.json.xz"
}
