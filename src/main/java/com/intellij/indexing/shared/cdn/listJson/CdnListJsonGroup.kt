/*
 * A group path whose list file key is that path plus "/list.json.xz".
 */
package com.intellij.indexing.shared.cdn.listJson

data class CdnListJsonGroup(val group: String) {
  val listJsonKey = "$group$LIST_JSON_XZ_PATH"
}
